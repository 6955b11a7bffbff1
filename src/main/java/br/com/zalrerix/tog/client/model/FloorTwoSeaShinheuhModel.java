/*
 * Resolves per-kind GeckoLib geometry, texture and animation locations for the sea shinheuh
 * entity, plus the emissive texture its renderer's glow layer draws. Three lookup maps are built
 * once at class load by resources, each with one entry per SeaShinheuhKind made from a folder
 * root, the kind's path() and a file suffix. The three getters only index those maps by the
 * entity's kind().
 */
package br.com.zalrerix.tog.client.model;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaShinheuhEntity;
import br.com.zalrerix.tog.tower.floor.two.sea.SeaShinheuhKind;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class FloorTwoSeaShinheuhModel extends GeoModel<FloorTwoSeaShinheuhEntity> {
    /**
     * For a kind whose path() returns x, this map holds geo/entity/floor_two_sea/x.geo.json under
     * the TogAscension namespace; the texture and animation maps follow the same pattern with
     * their own roots and suffixes.
     */
    private static final Map<SeaShinheuhKind, ResourceLocation> MODELS = resources("geo", ".geo.json");
    private static final Map<SeaShinheuhKind, ResourceLocation> TEXTURES = resources("textures", ".png");
    private static final Map<SeaShinheuhKind, ResourceLocation> ANIMATIONS = resources("animations", ".animation.json");

    @Override
    public ResourceLocation getModelResource(FloorTwoSeaShinheuhEntity animatable) {
        // Every SeaShinheuhKind constant has an entry, so any kind the entity reports finds a
        // location.
        return MODELS.get(animatable.kind());
    }

    @Override
    public ResourceLocation getTextureResource(FloorTwoSeaShinheuhEntity animatable) {
        return TEXTURES.get(animatable.kind());
    }

    @Override
    public ResourceLocation getAnimationResource(FloorTwoSeaShinheuhEntity animatable) {
        return ANIMATIONS.get(animatable.kind());
    }

    /**
     * A lumenfish with isLumenDimmed() true borrows the shared underwater_fish emissive texture,
     * while every other case builds textures/entity/floor_two_sea/<path>_emissive.png from its
     * kind. It is static so the renderer can pass it as a method reference to its emissive layer.
     */
    public static ResourceLocation emissiveTexture(FloorTwoSeaShinheuhEntity animatable) {
        if (animatable.kind() == SeaShinheuhKind.SHINSU_LUMENFISH && animatable.isLumenDimmed()) {
            return TogAscension.id("textures/entity/floor_two_sea/underwater_fish_emissive.png");
        }
        return TogAscension.id("textures/entity/floor_two_sea/" + animatable.kind().path() + "_emissive.png");
    }

    /**
     * The resourceType switch runs inside the loop, so an unknown type throws
     * IllegalArgumentException on the first kind. Map.copyOf returns an unmodifiable map, so the
     * shared static maps cannot change after class load.
     */
    private static Map<SeaShinheuhKind, ResourceLocation> resources(String resourceType, String suffix) {
        EnumMap<SeaShinheuhKind, ResourceLocation> result = new EnumMap<>(SeaShinheuhKind.class);
        for (SeaShinheuhKind kind : SeaShinheuhKind.values()) {
            String root = switch (resourceType) {
                case "geo" -> "geo/entity/floor_two_sea/";
                case "textures" -> "textures/entity/floor_two_sea/";
                case "animations" -> "animations/entity/floor_two_sea/";
                default -> throw new IllegalArgumentException("Unsupported resource type: " + resourceType);
            };
            result.put(kind, TogAscension.id(root + kind.path() + suffix));
        }
        return Map.copyOf(result);
    }
}
