// Example host: does the game's part for the built mod jar through the stand-in host in stubs/.
// Run from the project folder (see README.md); it writes config/arphex_balance_patch.toml there.
import java.nio.file.Path;
import java.util.Locale;

import arphex.entity.ArachnoidTrisectorEntity;
import arphex.entity.DiabolosDecimatorEntity;
import arphex.entity.TormentorEntity;
import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.WireGuideMissileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.Lav150Entity;
import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModLoader;

public class BalanceExample {
    public static void main(final String[] args) throws Exception {
        // Loads the jar named by the first argument, or else the default build output path
        // relative to the working directory.
        ModLoader.load(Path.of(args.length > 0 ? args[0] : "target/arphex_balance_patch-1.7.5.jar"));

        // false makes a server level; the tests expect boss changes to apply only on such levels.
        final Level level = new Level(false);
        final LivingEntity arachnoid = new ArachnoidTrisectorEntity(level);
        final LivingEntity diabolos = new DiabolosDecimatorEntity(level);
        final LivingEntity tormentor = new TormentorEntity(level);
        // Adding each boss to the level runs the join handling; the tests expect 750 and 900 max
        // health for the first two and an unchanged 300 for the last.
        for (final LivingEntity boss : new LivingEntity[]{arachnoid, diabolos, tormentor}) {
            level.addFreshEntity(boss);
            System.out.printf(Locale.ROOT, "%s joined: health %.2f/%.2f%n",
                    boss.getClass().getSimpleName(), boss.getHealth(), boss.getMaxHealth());
        }

        // A plain entity with 20 max health that causes every hit below.
        final LivingEntity shooter = new LivingEntity(level, 20.0);
        shooter.startRiding(new Lav150Entity(level));
        final Entity shell = new SmallCannonShellEntity(level, shooter, 45.0F, 0.0F);
        hit(arachnoid, new DamageSource(shell, shooter), 45.0F, "20 mm shell from a Lav150");
        // The same shell object again: the tests expect a shell to hurt a target only once, so
        // this should print a loss of 0.
        hit(arachnoid, new DamageSource(shell, shooter), 45.0F, "the same 20 mm shell again");

        shooter.startRiding(new M1a2Entity(level));
        hit(diabolos, new DamageSource(new CannonShellEntity(level, shooter, "HE"), shooter), 80.0F, "HE shell from an M1A2");
        hit(diabolos, new DamageSource(new WireGuideMissileEntity(level, shooter), shooter), 120.0F, "wire guided missile");
        // The shooter as both direct and causing entity is not a weapon hit; with multipliers off
        // by default the boss loses the full 10.
        hit(tormentor, new DamageSource(shooter, shooter), 10.0F, "hand");
    }

    /**
     * Reports health before minus after, so a canceled, reduced or replaced hit shows as the real
     * loss.
     */
    private static void hit(final LivingEntity target, final DamageSource source, final float amount, final String what) {
        final float before = target.getHealth();
        target.hurt(source, amount);
        System.out.printf(Locale.ROOT, "%s hit by %s for %.2f: took %.2f, health %.2f/%.2f%n",
                target.getClass().getSimpleName(), what, amount, before - target.getHealth(), target.getHealth(), target.getMaxHealth());
    }
}
