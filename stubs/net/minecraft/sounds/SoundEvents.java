// Plain stand-in for Minecraft's net.minecraft.sounds.SoundEvents: not the class itself; only what this mod uses.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sound events the mod plays, registered under their vanilla ids. */
public class SoundEvents {
    public static final SoundEvent f_11677_ = register("item.armor.equip_iron"); // ARMOR_EQUIP_IRON
    public static final SoundEvent f_11678_ = register("item.armor.equip_leather"); // ARMOR_EQUIP_LEATHER (id inferred from neighbouring fields and use)
    public static final SoundEvent f_11679_ = register("item.armor.equip_netherite"); // ARMOR_EQUIP_NETHERITE (id inferred from neighbouring fields and use)
    public static final SoundEvent f_11705_ = register("entity.arrow.shoot"); // ARROW_SHOOT (id inferred from neighbouring fields and use)
    public static final SoundEvent f_11725_ = register("block.barrel.open"); // BARREL_OPEN
    public static final SoundEvent f_11736_ = register("block.beacon.activate"); // BEACON_ACTIVATE
    public static final SoundEvent f_11737_ = register("block.beacon.ambient"); // BEACON_AMBIENT
    public static final SoundEvent f_11738_ = register("block.beacon.deactivate"); // BEACON_DEACTIVATE
    public static final SoundEvent f_11739_ = register("block.beacon.power_select"); // BEACON_POWER_SELECT
    public static final SoundEvent f_11745_ = register("unresolved/f_11745_"); // vanilla id not confirmed
    public static final SoundEvent f_11767_ = register("block.conduit.activate"); // CONDUIT_ACTIVATE
    public static final SoundEvent f_11851_ = register("entity.enderman.stare"); // ENDERMAN_STARE
    public static final SoundEvent f_11860_ = register("unresolved/f_11860_"); // vanilla id not confirmed
    public static final SoundEvent f_11874_ = register("item.firecharge.use"); // FIRECHARGE_USE
    public static final SoundEvent f_11886_ = register("item.elytra.flying"); // ELYTRA_FLYING
    public static final SoundEvent f_11894_ = register("entity.ender_dragon.growl"); // ENDER_DRAGON_GROWL
    public static final SoundEvent f_11913_ = register("entity.generic.explode"); // GENERIC_EXPLODE
    public static final SoundEvent f_11917_ = register("entity.generic.splash"); // GENERIC_SPLASH
    public static final SoundEvent f_11983_ = register("block.glass.break"); // GLASS_BREAK
    public static final SoundEvent f_12018_ = register("entity.item.break"); // ITEM_BREAK
    public static final SoundEvent f_12275_ = register("entity.player.levelup"); // PLAYER_LEVELUP
    public static final SoundEvent f_12313_ = register("entity.player.attack.crit"); // PLAYER_ATTACK_CRIT (id inferred from neighbouring fields and use)
    public static final SoundEvent f_12314_ = register("entity.player.attack.knockback"); // PLAYER_ATTACK_KNOCKBACK (id inferred from neighbouring fields and use)
    public static final SoundEvent f_12317_ = register("entity.player.attack.sweep"); // PLAYER_ATTACK_SWEEP (id inferred from neighbouring fields and use)
    public static final SoundEvent f_12376_ = register("block.respawn_anchor.charge"); // RESPAWN_ANCHOR_CHARGE
    public static final Holder.Reference<SoundEvent> f_12377_ = holder("block.respawn_anchor.deplete"); // RESPAWN_ANCHOR_DEPLETE (id inferred from neighbouring fields and use)
    public static final SoundEvent f_12387_ = register("entity.slime.jump"); // SLIME_JUMP (id inferred from neighbouring fields and use)
    public static final SoundEvent f_12404_ = register("particle.soul_escape"); // SOUL_ESCAPE
    public static final SoundEvent f_12471_ = register("block.smithing_table.use"); // SMITHING_TABLE_USE
    public static final Holder.Reference<SoundEvent> f_12490_ = holder("ui.button.click"); // UI_BUTTON_CLICK
    public static final SoundEvent f_12496_ = register("ui.toast.challenge_complete"); // UI_TOAST_CHALLENGE_COMPLETE
    public static final SoundEvent f_12506_ = register("entity.villager.hurt"); // VILLAGER_HURT (id inferred from neighbouring fields and use)
    public static final SoundEvent f_12508_ = register("entity.villager.trade"); // VILLAGER_TRADE (id inferred from neighbouring fields and use)
    public static final SoundEvent f_12513_ = register("item.totem.use"); // TOTEM_USE
    public static final SoundEvent f_12515_ = register("item.trident.hit_ground"); // TRIDENT_HIT_GROUND
    public static final SoundEvent f_12516_ = register("item.trident.return"); // TRIDENT_RETURN (id inferred from neighbouring fields and use)
    public static final SoundEvent f_12520_ = register("item.trident.throw"); // TRIDENT_THROW
    public static final SoundEvent f_12541_ = register("weather.rain"); // WEATHER_RAIN
    public static final SoundEvent f_144050_ = register("unresolved/f_144050_"); // vanilla id not confirmed
    public static final SoundEvent f_144231_ = register("item.spyglass.use"); // SPYGLASS_USE
    public static final SoundEvent f_144243_ = register("block.amethyst_block.chime"); // AMETHYST_BLOCK_CHIME
    public static final SoundEvent f_215771_ = register("entity.warden.sonic_boom"); // WARDEN_SONIC_BOOM
    public static final SoundEvent f_276532_ = register("unresolved/f_276532_"); // vanilla id not confirmed

    private static SoundEvent register(String id) {
        ResourceLocation location = new ResourceLocation("minecraft", id);
        return Registry.m_122965_(BuiltInRegistries.f_256894_, location, SoundEvent.m_262824_(location));
    }

    private static Holder.Reference<SoundEvent> holder(String id) {
        SoundEvent event = register(id);
        return new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256840_, event.m_11660_()), event);
    }

    /** Host-internal: loads this class so the sounds above are registered. */
    public static void bootstrap() {}
}
