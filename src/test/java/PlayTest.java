/*
 * Plays mission 1 through GameScreen's shared statics: start reaches play from screen 8 with -5
 * and keeps the player actor. The helpers put, scene and sortActors rebuild the actor list so a
 * test stages just the actors it needs. Keys are pressed and held for set tick counts, and until
 * ticks the scene toward a condition, failing after 3000 ticks. Shots, pickups, grenades,
 * collisions and actor order are then read straight from GameScreen's arrays.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/**
 * Play on mission 1 (player at 56,56 facing up), one test a job, ticked by hand.
 */
public class PlayTest {
   private GameController c;
   private Actor p;

   @Before
   public void start() {
      this.c = Harness.start();
      this.c.setPhase((byte)0);
      this.c.showScreen((byte)8);
      this.c.keyPressed(-5);
      this.p = GameScreen.player;
   }

   static void until(BooleanSupplier done) {
      for(int i = 0; !done.getAsBoolean(); ++i) {
         assertTrue("no end in sight", i < 3000);
         Harness.scene().tick();
      }
   }

   static Actor find(int kind) {
      for(Actor a : GameScreen.actors) {
         if (a.kind == kind) {
            return a;
         }
      }
      return null;
   }

   static void put(Actor a, int x, int y) {
      // Shifts the hit box edges by the same offset as the position, so the box moves with the
      // actor.
      a.left += x - a.posX;
      a.right += x - a.posX;
      a.top += y - a.posY;
      a.bottom += y - a.posY;
      a.posX = (short)x;
      a.posY = (short)y;
   }

   static void scene(Actor... actors) {
      // Replacing the list must be followed by sortActors, since the scene expects the actors
      // ordered and indexed.
      GameScreen.actors = actors;
      GameScreen.sortActors();
   }

   static int shots() {
      int n = 0;
      // Slots with a negative shotActive are free, so only non-negative ones count.
      for(byte a : GameScreen.shotActive) {
         n += a >= 0 ? 1 : 0;
      }
      return n;
   }

   private void hold(int key, int ticks) {
      this.c.keyPressed(key);
      Harness.ticks(Harness.scene(), ticks);
      this.c.keyReleased(key);
   }

   @Test
   public void drivesFourWaysAndStopsOnWallsTanksAndTurrets() {
      // the border tiles end at 16; the tank and the turret stand in the open
      this.hold(-1, 20);
      assertEquals(16, this.p.top);
      this.hold(-3, 20);
      assertEquals(16, this.p.left);
      Actor tank = find(11);
      // A fresh kind 30 turret, stood in the tank's way on the right.
      Actor turret = new Actor((short)0, (byte)30, (short)0, (short)0, (short)6, (byte)-1);
      put(tank, 26, 70);
      put(turret, 70, 50);
      scene(this.p, tank, turret);
      this.hold(-2, 20);
      // Driving down with -2 stops with the player's bottom flush against the tank's top; -4 stops
      // it at the turret's left and leaves it facing direction 3.
      assertEquals(tank.top, this.p.bottom);
      this.hold(-4, 20);
      assertEquals(turret.left, this.p.right);
      assertEquals(3, this.p.direction);
   }

   @Test
   public void turnsTurretBothWaysAndFiresAlongIt() {
      // Each tick turns the turret one step: three ticks of 51 take angle 0 to 3, then four of 55
      // take it back past 0 to 11.
      this.hold(51, 3);
      assertEquals(3, this.p.angle);
      this.hold(55, 4);
      assertEquals(11, this.p.angle);
      this.c.keyPressed(53);
      until(() -> shots() > 0);
      assertEquals(11, GameScreen.shotAngle[0]);
      assertFalse(GameScreen.shotEnemy[0]);
      int x = GameScreen.shotX[0];
      int y = GameScreen.shotY[0];
      GameScreen.moveShots();
      // At angle 11 the shot moves up and left, so both coordinates shrink.
      assertTrue(GameScreen.shotX[0] < x && GameScreen.shotY[0] < y);
   }

   @Test
   public void shotsDestroyAnEnemyTankAndCountTheKill() {
      Actor e = find(11);
      // The enemy stands 60 below the player, and six ticks of 51 turn the turret to angle 6 to
      // face it.
      put(e, 56, 116);
      GameScreen.sortActors();
      this.hold(51, 6);
      this.c.keyPressed(53);
      until(() -> e.health < 15);
      // The first hit leaves the enemy with 10 health.
      assertEquals(10, e.health);
      until(() -> e.state == 7);
      // The kill counts in bonusCount1 once the enemy reaches state 7, and by state 9 it is no
      // longer collidable.
      assertEquals(1, GameScreen.bonusCount1);
      until(() -> e.state == 8);
      until(() -> e.state == 9);
      assertFalse(e.collidable);
   }

   @Test
   public void enemyTankComesTurnsAndShootsThePlayer() {
      Actor e = find(11);
      // The enemy starts 160 below in state 1, and must close to under 110 below and aim at angle
      // 0 before its first shot lands.
      put(e, 56, 216);
      e.setState((byte)1);
      scene(this.p, e);
      until(() -> this.p.health < Actor.maxHealth);
      assertTrue(e.posY < 166);
      assertEquals(0, e.angle);
      // One enemy shot costs shotDamage[2] times damageFactor.
      assertEquals(Actor.maxHealth - GameScreen.shotDamage[2] * GameScreen.damageFactor, this.p.health);
   }

   @Test
   public void tankCrushesInfantryItDrivesInto() {
      Actor man = find(20);
      // Infantry 40 to the right; driving right with -4 takes it to state 7 and bonusCount0.
      put(man, 96, 56);
      GameScreen.sortActors();
      this.c.keyPressed(-4);
      until(() -> man.state == 7);
      assertEquals(1, GameScreen.bonusCount0);
      Harness.ticks(Harness.scene(), 5);
      // Five ticks later the tank overlaps where the man stood, so the body does not block it.
      assertTrue(this.p.right > man.left);
   }

   @Test
   public void crateShotOpenDropsRepairThatTheTankCollects() {
      Actor crate = find(50);
      // The tank is damaged first, so the repair shows in its health.
      this.p.changeHealth((short)-300);
      this.hold(51, 3);
      this.c.keyPressed(53);
      until(() -> crate.state == 9);
      this.c.keyReleased(53);
      // Opening the crate drops pickup type 0, repair, at the crate's x; driving right collects
      // it.
      assertEquals(0, GameScreen.pickupType[0]);
      assertEquals(crate.posX, GameScreen.pickupX[0]);
      this.c.keyPressed(-4);
      until(() -> GameScreen.pickupType[0] < 0);
      assertEquals(500 + Actor.maxHealth / 4, this.p.health);
   }

   @Test
   public void firepowerPickupsGiveTwoThenFourShotsPerFire() {
      for(int level = 1; level <= 2; ++level) {
         // The pickup lies on the player, so the next tick collects it and raises firepowerLevel.
         GameScreen.spawnPickup((byte)1, this.p.posX, this.p.posY);
         Harness.scene().tick();
         assertEquals(level, GameScreen.firepowerLevel);
         // Shot slots are emptied first so only this fire is counted; levels 1 and 2 give 2 and 4
         // shots.
         Arrays.fill(GameScreen.shotActive, (byte)-1);
         this.c.keyPressed(53);
         this.c.keyReleased(53);
         until(() -> shots() > 0);
         assertEquals(2 * level, shots());
         // Waits for state 1 so the next fire is accepted.
         until(() -> this.p.state == 1);
      }
   }

   @Test
   public void grenadeNeedsAFullBarThenRefills() {
      this.c.keyPressed(48);
      this.c.keyReleased(48);
      until(() -> GameScreen.grenadeTicks > 0);
      // The grenade fills shot slot 0 with type 1 and starts a 100-tick refill.
      assertEquals(1, GameScreen.shotType[0]);
      assertEquals(100, GameScreen.grenadeTicksStart);
      until(() -> this.p.state == 1);
      int left = GameScreen.grenadeTicks;
      this.c.keyPressed(48);
      this.c.keyReleased(48);
      // Pressing 48 again during the refill leaves the player in state 1 while the count keeps
      // falling by one a tick.
      assertEquals(1, this.p.state);
      Harness.scene().tick();
      assertEquals(left - 1, GameScreen.grenadeTicks);
      until(() -> GameScreen.grenadeTicks == 0);
      this.c.keyPressed(48);
      // Once grenadeTicks reaches 0, a press alone gives state 5 and command 5.
      assertEquals(5, this.p.state);
      assertEquals(5, this.p.command);
   }

   @Test
   public void collidesAtMapEdgesAndAgainstActors() {
      // An empty collision map leaves only the map edges and actors to collide with.
      GameScreen.collisionMap = new byte[GameScreen.collisionMap.length];
      Actor o = find(11);
      put(o, 71, 56);
      scene(this.p, o);
      // Boxes ending at x 319 pass; reaching x 320, or y 320 or -1 or x -1 at the other edges,
      // collides.
      assertFalse(this.p.collides((short)3, 100, 0, 120, 20));
      assertFalse(this.p.collides((short)3, 299, 100, 319, 120));
      assertTrue(this.p.collides((short)3, 300, 100, 320, 120));
      assertTrue(this.p.collides((short)0, 100, -1, 120, 19));
      assertTrue(this.p.collides((short)9, -1, 100, 19, 120));
      assertTrue(this.p.collides((short)6, 100, 300, 120, 320));
      int l = this.p.left, t = this.p.top, r = this.p.right, b = this.p.bottom;
      // The other tank stands 15 to the right: moving toward it with direction 3 collides, away
      // with 9 does not, and likewise 6 and 0 once it stands below.
      assertTrue(this.p.collides((short)3, l, t, r, b));
      assertFalse(this.p.collides((short)9, l, t, r, b));
      put(o, 56, 71);
      scene(this.p, o);
      assertTrue(this.p.collides((short)6, l, t, r, b));
      assertFalse(this.p.collides((short)0, l, t, r, b));
      // the first cell of the tank blast has no pieces: a one-pixel box at x, y
      assertArrayEquals(new int[]{5, 7, 6, 8}, LevelData.getHitBox(0, 0, 0, 5, 7, 0));
   }

   @Test
   public void actorsStaySortedByPosYWithIndexes() {
      // The last actor is moved up to y 30, out of order, so each tick must sort it back.
      put(GameScreen.actors[GameScreen.actors.length - 1], 200, 30);
      this.c.keyPressed(-2);
      for(int n = 0; n < 60; ++n) {
         Harness.scene().tick();
         for(int i = 0; i < GameScreen.actors.length; ++i) {
            // Each actor's index field must match its slot after every tick.
            assertEquals(i, GameScreen.actors[i].index);
            assertTrue(i == 0 || GameScreen.actors[i - 1].posY <= GameScreen.actors[i].posY);
         }
      }
   }

   @Test
   public void shotsHitOnlyTheOtherSide() {
      Actor e = find(11);
      put(e, 184, 56);
      // An allied kind 10 tank stands between the player and the enemy.
      scene(this.p, new Actor((short)0, (byte)10, (short)120, (short)56, (short)6, (byte)-1), e);
      for(Actor a : GameScreen.actors) {
         for(int side = 0; side < 2; ++side) {
            int health = a.health;
            Arrays.fill(GameScreen.shotActive, (byte)-1);
            // Each shot starts 3 below the actor it tests and is an enemy shot when side is 1.
            GameScreen.spawnProjectile((byte)0, a.posX, a.posY + 3, (short)0, side == 1);
            GameScreen.moveShots();
            // The player and ally, kinds 0 and 10, lose health only to enemy shots, and the enemy
            // only to the player's.
            assertEquals((a.kind == 0 || a.kind == 10) == (side == 1), a.health < health);
         }
      }
   }
}
