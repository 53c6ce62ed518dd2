/*
 * Checks PvP combat logging. Each attacker and direction gets a pvp_first_attacker and a
 * pvp_damage_received, held back during a cooldown, with retaliation marked. A kill records who
 * took which role across fights that merged, and turning combat logging off still keeps the
 * inventory held before death.
 */
package com.welrono.plugin;

import static com.welrono.plugin.TestServer.cast;
import static com.welrono.plugin.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PvpTest {
    @TempDir
    File dir;

    /**
     * Reads the health from the snapshot's vitals.
     */
    private static double health(Map<String, Object> event) {
        Map<String, Object> snapshot = cast(event.get("player_snapshot"));
        Map<String, Object> vitals = cast(snapshot.get("vitals"));
        return (Double) vitals.get("health");
    }

    /**
     * Turns each participant into a "name role" string in a set, so their order does not matter.
     */
    private static Set<String> roles(Map<String, Object> data) {
        List<Map<String, Object>> participants = cast(data.get("fight_participants"));
        return participants.stream().map(p -> p.get("name") + " " + p.get("role")).collect(Collectors.toSet());
    }

    @Test
    void hitsAreLoggedPerDirectionWithCooldownAndRetaliation() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            // Alice hits Bob twice for 2, then Bob hits back for 1; Alice's second hit falls
            // inside her cooldown.
            t.console("join Alice", "join Bob", "give Alice DIAMOND_SWORD 1",
                "hit Alice Bob 2", "hit Alice Bob 2", "hit Bob Alice 1");
            Thread.sleep(5_500); // past the attacker's 100-tick cooldown
            t.console("hit Alice Bob 2");
            t.close();
            List<Map<String, Object>> attacks = t.events("pvp_first_attacker");
            // Alice on Bob, Bob's retaliation on Alice, then Alice on Bob again after the
            // cooldown; the early second hit is not logged.
            assertEquals(List.of("Bob", "Alice", "Bob"), attacks.stream().map(e -> data(e).get("victim_name")).toList());
            assertEquals("DIAMOND_SWORD", data(attacks.get(0)).get("weapon_type"));
            // Bob's 20 health minus Alice's 2 damage.
            assertEquals(18.0, data(attacks.get(0)).get("victim_health_after"));
            assertFalse(data(attacks.get(0)).containsKey("is_retaliation"));
            assertEquals(true, data(attacks.get(1)).get("is_retaliation"));
            List<Map<String, Object>> received = t.events("pvp_damage_received");
            assertEquals(List.of("Alice", "Bob", "Alice"), received.stream().map(e -> data(e).get("attacker_name")).toList());
            assertEquals("DIAMOND_SWORD", data(received.get(0)).get("weapon_used"));
            // The snapshot still shows 20.0, the health before the hit.
            assertEquals(20.0, health(received.get(0)));
        }
    }

    @Test
    void killRecordsTheFightAcrossMergedFights() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            // Bob takes 4 from Alice (16 left) and 1 from Dave (15 left), then 15 from Alice,
            // which kills him; Carol and Dave fight each other and Alice hits Carol, so the fights
            // merge.
            t.console("join Alice", "join Bob", "join Carol", "join Dave", "give Bob BREAD 3",
                "hit Alice Bob 4", "hit Carol Dave 1", "hit Alice Carol 1", "hit Bob Alice 1", "hit Dave Bob 1",
                "hit Alice Bob 15");
            t.close();
            Map<String, Object> death = data(t.events("player_death").get(0));
            assertEquals("Alice", death.get("killer_name"));
            assertEquals("PLAYER", death.get("killer_type"));
            assertEquals("ENTITY_ATTACK", death.get("cause"));
            assertEquals(List.of(Map.of("type", "BREAD", "amount", 3.0)), death.get("pre_death_inventory"));
            // For Bob's death, Alice fought him both ways, Dave hit him, and Carol fought only
            // others.
            assertEquals(Set.of("Alice mutual_combatant", "Carol bystander", "Dave attacker"), roles(death));
            Map<String, Object> kill = data(t.events("pvp_kill").get(0));
            assertEquals("Bob", kill.get("victim_name"));
            // Bob's snapshot was taken again when he first struck back.
            assertEquals(16.0, kill.get("victim_initial_health"));
            // For Alice's kill, Carol was her victim and Dave fought only others.
            assertEquals(Set.of("Carol victim", "Dave bystander"), roles(kill));
        }
    }

    @Test
    void combatLoggingSwitchStillCachesThePreDeathInventory() throws Exception {
        try (TestServer t = new TestServer(dir, "events.log_pvp_combat", false)) {
            // A single 20-damage hit kills Bob from full health.
            t.console("join Alice", "join Bob", "give Bob BREAD 3", "hit Alice Bob 20");
            t.close();
            // With the switch off no combat event is logged, yet the death still lists the 3 bread
            // Bob held.
            assertEquals(List.of(), t.events("pvp_first_attacker"));
            assertEquals(List.of(Map.of("type", "BREAD", "amount", 3.0)),
                data(t.events("player_death").get(0)).get("pre_death_inventory"));
        }
    }
}
