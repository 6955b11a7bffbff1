/*
 * Game tests that hold the Regular mob to its contract. They cover the registry ids and the spawn
 * egg, the Floor Two creature spawn list, and NBT round-trips of identity, caps, equipment and
 * tournament state. They also cover neutrality toward an ally and a Headon, the natural-spawn
 * guard, the match between each position's three skill ids and the loaded Tier-I catalog, the card
 * packet codec, and the downed state. Each test builds its own entities or calls a verifier,
 * checks a chain of conditions, and reports one message and returns on the first mismatch. The
 * final helper call is reached only when every check passes, and the tests share no state.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.entity.regular.RegularBodyType;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.entity.regular.RegularPosition;
import br.com.zalrerix.tog.entity.regular.RegularSpawnRules;
import br.com.zalrerix.tog.entity.regular.RegularVariant;
import br.com.zalrerix.tog.entity.regular.RegularVerifier;
import br.com.zalrerix.tog.entity.regular.card.RegularCardOpenS2C;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.skill.SkillDefinition;
import br.com.zalrerix.tog.skill.SkillDefinitionLoader;
import br.com.zalrerix.tog.skill.SkillTier;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the tog_ascension namespace with template prefixing turned off, so the "empty"
 * template named in each test is used exactly as written.
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class RegularGameTests {
    /**
     * Private constructor, because the class only holds static test methods.
     */
    private RegularGameTests() {
    }

    /**
     * All checks run in this one call. The registry and biome checks run only after the verifier
     * passes, so a verifier failure is the one reported.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void regularContractRegistryAndFloorTwoBiome(GameTestHelper helper) {
        // The verifier collects every failure, and they are joined with "; " so a single report
        // lists them all.
        RegularVerifier.Verification verification = RegularVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Regular contract failed: " + String.join("; ", verification.failures()));
            return;
        }
        // Both registry keys must equal the mod-namespaced ids, and the egg must be a
        // ForgeSpawnEggItem. A mismatch in any of the three gives the same message.
        if (!TogAscension.id("regular").equals(BuiltInRegistries.f_256780_.m_7981_(TogRegistries.REGULAR.get()))
                || !TogAscension.id("regular_spawn_egg").equals(BuiltInRegistries.f_257033_.m_7981_(TogRegistries.REGULAR_SPAWN_EGG.get()))
                || !(TogRegistries.REGULAR_SPAWN_EGG.get() instanceof ForgeSpawnEggItem)) {
            helper.m_177284_("Regular entity or creative spawn egg registration changed");
            return;
        }
        // The biome is looked up through the running level's registry access, so it reflects the
        // data loaded for this world. A null result means the key is absent.
        Registry<Biome> biomes = helper.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        Biome floorTwo = biomes.m_6246_(RegularSpawnRules.FLOOR_TWO_BIOME);
        if (floorTwo == null) {
            helper.m_177284_("Floor Two biome was not loaded");
            return;
        }
        // Only the CREATURE category is checked. Its list must be empty, and any entries found are
        // printed in the report.
        List<MobSpawnSettings.SpawnerData> creatureSpawns = floorTwo.m_47518_().m_151798_(MobCategory.CREATURE).m_146338_();
        if (!creatureSpawns.isEmpty()) {
            helper.m_177284_("F2 natural spawns would violate the exact D049/D050 125 + 75 population: " + creatureSpawns);
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void identityCapsNeutralityAndNaturalSpawnGuardPersist(GameTestHelper helper) {
        // Built from the registered entity types. A null from any of the four ends the test with
        // one message.
        RegularEntity source = TogRegistries.REGULAR.get().m_20615_(helper.m_177100_());
        RegularEntity restored = TogRegistries.REGULAR.get().m_20615_(helper.m_177100_());
        RegularEntity ally = TogRegistries.REGULAR.get().m_20615_(helper.m_177100_());
        HeadonEntity headon = TogRegistries.HEADON.get().m_20615_(helper.m_177100_());
        if (source == null || restored == null || ally == null || headon == null) {
            helper.m_177284_("Regular persistence test could not construct registered entities");
            return;
        }
        // The source gets a fixed identity, its six attributes and health are pushed to 100, and
        // three equipment slots are filled. The restored copy then has to show that loading brings
        // these back within the caps instead of keeping what was saved.
        source.setIdentity(RegularPosition.SCOUT, RegularVariant.VARIANT_05);
        source.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
        source.m_21051_(Attributes.f_22281_).m_22100_(100.0D);
        source.m_21051_(Attributes.f_22284_).m_22100_(100.0D);
        source.m_21051_(Attributes.f_22279_).m_22100_(100.0D);
        source.m_21051_(Attributes.f_22277_).m_22100_(100.0D);
        source.m_21051_(Attributes.f_22278_).m_22100_(100.0D);
        source.m_21153_(100.0F);
        source.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42393_));
        source.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        source.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42480_));
        // Saves into a fresh tag and loads it into a separate entity, so only what the NBT carries
        // can reach restored.
        CompoundTag saved = new CompoundTag();
        source.m_20240_(saved);
        restored.m_20258_(saved);
        // After load the six attributes must be at most 18, 3, 2, 0.25, 20 and 0.1, and health at
        // most 18, so none of the 100s written above may survive. The main hand must hold exactly
        // one Scout class weapon with only the canonical damage tag. The off hand and head must be
        // empty even though both were filled, scale must stay within 0.94 to 1.06, and the
        // no_campaign_credit tag must be present.
        if (restored.regularPosition() != RegularPosition.SCOUT
                || restored.regularVariant() != RegularVariant.VARIANT_05
                || restored.m_21133_(Attributes.f_22276_) > 18.0
                || restored.m_21133_(Attributes.f_22281_) > 3.0
                || restored.m_21133_(Attributes.f_22284_) > 2.0
                || restored.m_21133_(Attributes.f_22279_) > 0.25
                || restored.m_21133_(Attributes.f_22277_) > 20.0
                || restored.m_21133_(Attributes.f_22278_) > 0.1
                || restored.m_21223_() > 18.0
                || !restored.m_21205_().m_150930_(TogRegistries.SCOUT_CLASS_WEAPON.get())
                || restored.m_21205_().m_41613_() != 1
                || !RegularEntity.hasOnlyCanonicalDamageTag(restored.m_21205_())
                || !restored.m_21206_().m_41619_()
                || !restored.m_6844_(EquipmentSlot.HEAD).m_41619_()
                || restored.regularScale() < 0.94F
                || restored.regularScale() > 1.06F
                || restored.m_6149_()
                || restored.m_21531_()
                || !restored.m_19880_().contains("tog_ascension.no_campaign_credit")) {
            helper.m_177284_("Regular NBT identity, cap or zero-reward contract was not restored safely");
            return;
        }
        // Health is recorded before the hurt attempts, so damage that gets through is caught even
        // when the call reports false.
        Player outsidePlayer = helper.m_177368_();
        float protectedHealth = restored.m_21223_();
        // Restored must be allied with ally, and both m_6779_ checks, against ally and against
        // headon, must be false. Both m_6469_ calls must return false: one hits ally with a source
        // from restored, the other hits restored with a source from the helper's player. Health
        // must also be unchanged.
        if (!restored.m_7307_(ally)
                || restored.m_6779_(ally)
                || restored.m_6779_(headon)
                || ally.m_6469_(restored.m_269291_().m_269333_(restored), 1.0F)
                || restored.m_6469_(restored.m_269291_().m_269075_(outsidePlayer), 1.0F)
                || restored.m_21223_() != protectedHealth) {
            helper.m_177284_("Regular neutrality/protected-target contract failed");
            return;
        }
        // A NATURAL spawn at this spot in the test level must be rejected. The fixed seed keeps
        // the outcome the same from run to run.
        BlockPos testPos = helper.m_177449_(new BlockPos(1, 2, 1));
        RandomSource random = RandomSource.m_216335_(53_286L);
        if (RegularSpawnRules.checkSpawnRules(TogRegistries.REGULAR.get(), helper.m_177100_(), MobSpawnType.NATURAL, testPos, random)) {
            helper.m_177284_("Regular natural spawning escaped Floor Two");
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void everyProfileReconstructsCleanClassWeaponAndThreeTierOneSkills(GameTestHelper helper) {
        // Each position gets a fresh pair of entities so one iteration cannot leak into the next,
        // and the report names the first position that fails.
        for (RegularPosition position : RegularPosition.values()) {
            RegularEntity source = TogRegistries.REGULAR.get().m_20615_(helper.m_177100_());
            RegularEntity restored = TogRegistries.REGULAR.get().m_20615_(helper.m_177100_());
            if (source == null || restored == null) {
                helper.m_177284_("Could not construct a Regular profile persistence pair");
                return;
            }
            source.setIdentity(position, RegularVariant.PUBLIC_10);
            // Adds an extra boolean to the source's main-hand item tag. The later
            // hasOnlyCanonicalDamageTag check requires the reloaded weapon not to carry it.
            source.m_21205_().m_41784_().m_128379_("forgedProfileData", true);
            CompoundTag saved = new CompoundTag();
            source.m_20240_(saved);
            restored.m_20258_(saved);
            // With variant PUBLIC_10 the body type must be STEVE. The main-hand item's registry id
            // must equal the position's classWeaponId with a count of 1, and the position must
            // list exactly three skill ids.
            if (restored.regularPosition() != position
                    || restored.regularVariant() != RegularVariant.PUBLIC_10
                    || restored.regularBodyType() != RegularBodyType.STEVE
                    || position.skillIds().size() != 3
                    || !BuiltInRegistries.f_257033_.m_7981_(restored.m_21205_().m_41720_()).equals(position.classWeaponId())
                    || restored.m_21205_().m_41613_() != 1
                    || !RegularEntity.hasOnlyCanonicalDamageTag(restored.m_21205_())) {
                helper.m_177284_("Regular profile did not round-trip exact skills, Steve body and clean class weapon: " + position.id());
                return;
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void regularProfilesMatchTheLoadedPlayerTierOneCatalog(GameTestHelper helper) {
        for (RegularPosition position : RegularPosition.values()) {
            for (int index = 0; index < position.skillIds().size(); index++) {
                ResourceLocation skillId = position.skillIds().get(index);
                SkillDefinition definition = SkillDefinitionLoader.INSTANCE.find(skillId).orElse(null);
                if (definition == null
                        || definition.tier() != SkillTier.I
                        || definition.slot() != index + 1
                        || !definition.positionId().equals(position.id())) {
                    helper.m_177284_("Regular profile does not match loaded player Tier-I slot " + (index + 1)
                            + ": " + position.id() + " / " + skillId);
                    return;
                }
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void regularCardPacketRoundTripsAllThreeTierOneSkills(GameTestHelper helper) {
        // Filled with two random UUIDs, a timestamp 20,000 ms ahead, and the three distinct skill
        // ids of WAVE_CONTROLLER, so a skill slot dropped or swapped in the codec changes the
        // decoded value.
        RegularCardOpenS2C original = new RegularCardOpenS2C(
                java.util.UUID.randomUUID(),
                java.util.UUID.randomUUID(),
                System.currentTimeMillis() + 20_000L,
                RegularPosition.WAVE_CONTROLLER.id(),
                RegularVariant.PUBLIC_01.id(),
                RegularPosition.WAVE_CONTROLLER.skillIds().get(0),
                RegularPosition.WAVE_CONTROLLER.skillIds().get(1),
                RegularPosition.WAVE_CONTROLLER.skillIds().get(2),
                4,
                2
        );
        // Heap buffer wrapped for the codec. It is released in finally, so it is freed even when
        // the comparison fails and the method returns early.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            RegularCardOpenS2C.encode(original, buffer);
            RegularCardOpenS2C decoded = RegularCardOpenS2C.decode(buffer);
            if (!original.equals(decoded)) {
                helper.m_177284_("Regular card packet lost one of the three Tier-I skill IDs");
                return;
            }
        } finally {
            buffer.release();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void downedDecisionAndTournamentIdentityPersist(GameTestHelper helper) {
        // Unlike the other tests, these two are placed at test-relative coordinates (1,2,1) and
        // (2,2,1), so the hit comes from a real Zombie attacker.
        RegularEntity downed = helper.m_177321_(TogRegistries.REGULAR.get(), 1, 2, 1);
        Zombie attacker = helper.m_177321_(EntityType.f_20501_, 2, 2, 1);
        // A 100-point first hit must not kill. The call must return true and leave the Regular at
        // exactly 1 health, with isDowned set and the SWIMMING pose used for lying down.
        if (!downed.m_6469_(downed.m_269291_().m_269333_(attacker), 100.0F)
                || !downed.m_6084_()
                || !downed.isDowned()
                || downed.m_21223_() != 1.0F
                || !downed.m_21525_()
                || downed.m_20089_() != Pose.SWIMMING) {
            helper.m_177284_("A fatal first hit did not enter the persistent lying/downed decision state");
            return;
        }
        // Fixed UUIDs make the expected battle id easy to compare after reload.
        UUID battleId = UUID.fromString("10000000-0000-0000-0000-000000000001");
        UUID playerId = UUID.fromString("20000000-0000-0000-0000-000000000002");
        RegularEntity tournament = TogRegistries.REGULAR.get().m_20615_(helper.m_177100_());
        RegularEntity restored = TogRegistries.REGULAR.get().m_20615_(helper.m_177100_());
        if (tournament == null || restored == null) {
            helper.m_177284_("Could not construct tournament persistence entities");
            return;
        }
        // The squad join uses the same battleId, then one kill and a rank-1 reward are recorded.
        // After reload squadId must equal battleId, kills and rank must both be 1, and the main
        // hand must hold the reward item.
        tournament.setupTournament(battleId, UUID.randomUUID());
        tournament.joinPlayerSquad(playerId, battleId);
        tournament.incrementTournamentKills();
        tournament.awardTournamentReward(1);
        CompoundTag saved = new CompoundTag();
        tournament.m_20240_(saved);
        restored.m_20258_(saved);
        if (!battleId.equals(restored.battleId())
                || !battleId.equals(restored.squadId())
                || !restored.isAlliedToPlayerSquad()
                || restored.tournamentKills() != 1
                || restored.rewardRank() != 1
                || !restored.m_21205_().m_150930_(Items.f_42388_)) {
            helper.m_177284_("Tournament squad, kill rank or temporary top-kill reward did not survive NBT");
            return;
        }
        // Runs only after the persistence checks pass. A second 1-point hit on the already downed
        // Regular must finalize it, so a true m_6084_ afterwards is reported.
        downed.m_6469_(downed.m_269291_().m_269333_(attacker), 1.0F);
        if (downed.m_6084_()) {
            helper.m_177284_("A second hit after inspecting/canceling did not finalize the downed Regular");
            return;
        }
        helper.m_177412_();
    }
}
