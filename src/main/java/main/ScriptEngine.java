/*
 * Runs scripted cutscenes stored as tables of nine-column short rows. loadScript picks a built-in
 * table by id and stores it in Settings.script. Each runScript call then executes one batch of
 * rows starting at Settings.scriptIndex, and moves on only when every row in that batch has
 * reached state 99. Rows drive Settings.actors, the camera, music, dialogs and Settings.state.
 * Actor indexes are either absolute or offset by baseIndex, which buildScriptTable sets when
 * loadMapData rebuilds Settings.spriteData for the current level.
 */
package main;

import unnamed.UiConstants;
import unnamed.Screen;
import unnamed.UiHelper;

public final class ScriptEngine
{

  /**
   * Shared by the static methods but set only by the constructor, so playMusic, stopMusic and
   * opcode 14 need an instance to have been constructed first.
   */
  private static GameScreen game = null;
  private static int tick = 0;
  private static boolean active = false;
  /**
   * Number of 11-short records in the fixed prefix of Settings.spriteData; buildScriptTable sets
   * it to 41. Mode-2 rows, opcode 7's anchor and opcode 33's relative source add it to actor
   * indexes.
   */
  static int baseIndex = 0;

  public ScriptEngine(GameScreen gameScreen)
  {
    game = gameScreen;
  }

  /**
   * Each call builds fresh arrays from these literals, so every row's column 7 starts at 0 again
   * and a script can be replayed from its first row.
   */
  public static void loadScript(int scriptId)
  {
    short[][] script = null;
    switch(scriptId)
    {
      case 101:
        // Column 0 of each row is the opcode and column 8 the addressing mode read by
        // resolveTarget; the first row here opens a batch of 7, so rows 0 to 6 are processed
        // together.
        script = new short[][] {
          new short[] {0xF, 0, 0x24, 0x10F, 1, 1, 7, 0, 1},
          new short[] {6, 0, 0, 0, 0, 0, 0, 0, 1},
          new short[] {9, 0, 1, 0, 0, 0, 0, 0, 1},
          new short[] {6, 0, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0x1E, 0, 0, 0, 0, 0, 0, 0, 0},
          new short[] {0xA, 0xA, 0, 0, 0, 0, 0, 0, 2},
          new short[] {5, 0, 0, 0, 0, 0, 0, 0, 0},
          new short[] {6, 0, 8, 0, 0, 0, 1, 0, 2},
          new short[] {6, 0, 9, 0, 0, 0, 1, 0, 2},
          new short[] {6, 0, 0xA, 0, 0, 0, 2, 0, 2},
          new short[] {0x1D, 0, 1, 1, 0, 0, 0, 0, 1},
          new short[] {6, 0, 1, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 4, 0, 0, 0, 1, 0, 1},
          new short[] {9, 0, 0, 0, 0, 0, 1, 0, 1},
          new short[] {0x1D, 0, 0, 0, 0, 0, 1, 0, 1},
          new short[] {9, 0, 1, 0, 0, 0, 1, 0, 2},
          new short[] {6, 0, 4, 0, 0, 0, 2, 0, 2},
          new short[] {0x21, 1, 2, 0, 6, 1, 0, 0, 2},
          new short[] {0xA, 1, 1, 0, 0, 0, 2, 0, 2},
          new short[] {6, 0, 5, 0, 0, 0, 0, 0, 2},
          new short[] {0x1D, 0, 4, 2, 0, 0, 1, 0, 1},
          new short[] {6, 0, 4, 0, 0, 0, 2, 0, 1},
          new short[] {6, 0, 8, 0, 0, 0, 0, 0, 2},
          new short[] {0x1D, 0, 0, 0, 0, 0, 2, 0, 1},
          new short[] {6, 0, 9, 0, 0, 0, 0, 0, 2},
          new short[] {6, 0, 0xA, 0, 0, 0, 2, 0, 2},
          new short[] {6, 0, 0xD, 0, 0, 0, 0, 0, 1},
          new short[] {6, 0, 0x1C, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 0, 0, 0, 0, 3, 0, 2},
          new short[] {9, 0, 0, 0, 0, 0, 0, 0, 2},
          new short[] {6, 0, 0xF, 6, 1, 0, 1, 0, 1},
          new short[] {6, 0, 0xF, 6, 1, 0, 1, 0, 1},
          new short[] {6, 0, 2, 0, 0, 0, 3, 0, 1},
          new short[] {9, 0, 1, 0, 0, 0, 0, 0, 1},
          new short[] {0x1F, 0, 0, 0, 0, 0, 0, 0, 0},
          new short[] {0x1D, 0, 4, 2, 0, 0, 1, 0, 1},
          new short[] {6, 0, 4, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 5, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 6, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 7, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 8, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 9, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 0xA, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 0xB, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 0xC, 0, 0, 0, 1, 0, 1},
          new short[] {0x1D, 0, 8, 1, 0, 0, 3, 0, 1},
          new short[] {6, 0, 8, 0, 0, 0, 0, 0, 1},
          new short[] {0x1E, 0, 0, 0, 0, 0, 0, 0, 0},
          new short[] {0x1D, 0, 2, 3, 0, 0, 5, 0, 1},
          new short[] {6, 0, 2, 0, 0, 0, 0, 0, 1},
          new short[] {6, 0, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0x21, 0x15, 1, 0, 5, 0, 0, 0, 1},
          new short[] {0xA, 0x15, 1, 0, 0, 0, 0, 0, 1},
          new short[] {6, 0, 3, 0, 0, 0, 1, 0, 1},
          new short[] {6, 0, 4, 0, 0, 0, 1, 0, 1},
          new short[] {0xA, 0x15, 0, 0, 0, 0, 1, 0, 1},
          new short[] {0x22, 0x16, 0, 0, 0, 0, 3, 0, 1},
          new short[] {0xA, 0x16, 1, 0, 0, 0, 0, 0, 1},
          new short[] {6, 0x16, 0, 0, 0, 0, 0, 0, 1},
          new short[] {0xA, 0x16, 0, 0, 0, 0, 1, 0, 1},
          new short[] {0x1D, 0, 0, 0, 0, 0, 3, 0, 1},
          new short[] {6, 0, 0, 0, 0, 0, 0, 0, 1},
          new short[] {6, 0, 0, 0, 0, 0, 0, 0, 2},
          new short[] {5, 1, 0, 0, 0, 0, 1, 0, 0},
          new short[] {0x23, 7, 0x46, 0x10F, 0xF0, 0, 3, 0, 2},
          new short[] {0x23, 8, 0x6E, 0x10F, 0xF0, 0, 0, 0, 2},
          new short[] {0x23, 9, 0x64, 0x10F, 0xF0, 0, 0, 0, 2},
          new short[] {0xA, 7, 1, 0, 0, 0, 3, 0, 2},
          new short[] {0xA, 8, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 9, 1, 0, 0, 0, 0, 0, 2},
          new short[] {6, 7, 1, 0, 0, 0, 3, 0, 2},
          new short[] {6, 8, 1, 0, 0, 0, 0, 0, 2},
          new short[] {6, 9, 1, 0, 0, 0, 0, 0, 2},
          new short[] {6, 7, 1, 0, 0, 0, 3, 0, 2},
          new short[] {6, 8, 1, 0, 0, 0, 0, 0, 2},
          new short[] {6, 9, 1, 0, 0, 0, 0, 0, 2},
          new short[] {6, 7, 0, 0, 0, 0, 3, 0, 2},
          new short[] {6, 8, 0, 0, 0, 0, 0, 0, 2},
          new short[] {6, 9, 0, 0, 0, 0, 0, 0, 2},
          new short[] {5, 2, 0, 0, 0, 0, 1, 0, 0},
          new short[] {5, 5, 0xD, 0, 0, 0, 1, 0, 0},
          new short[] {5, 0x15, 0, 0, 0, 0, 1, 0, 0},
          new short[] {0xC, 0, 0, 0, 0, 0, 1, 0, 0},
          new short[] {0xA, 7, 0, 0, 0, 0, 5, 0, 2},
          new short[] {0xA, 8, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 9, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 0, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0x1F, 0, 0, 0, 0, 0, 0, 0, 0},
          new short[] {5, 0, 0xD, 0, 0, 0, 1, 0, 0}
        };
        break;

      case 100:
        // The first row's column 6 is 3, so rows 0 to 2 form one batch. Once all three are done,
        // scriptIndex becomes 3, whose row opens another batch of 3; then row 6 opens a batch of 2
        // and row 8 a batch of 4.
        script = new short[][] {
          new short[] {0xF, 2, 0x78, 0xA0, 1, 1, 3, 0, 2},
          new short[] {0xF, 1, 0x35, 0x140, 1, 1, 0, 0, 2},
          new short[] {0xF, 0, 0xB5, 0xD0, 1, 1, 0, 0, 2},
          new short[] {0xA, 2, 1, 0, 0, 0, 3, 0, 2},
          new short[] {0xA, 1, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 0, 1, 0, 0, 0, 0, 0, 2},
          new short[] {6, 1, 0, 0, 0, 0, 2, 0, 2},
          new short[] {6, 0, 0, 0, 0, 0, 0, 0, 2},
          new short[] {6, 2, 2, 0, 0, 0, 4, 0, 2},
          new short[] {0xF, 0, 0x78, 0xFF, 1, 1, 0, 0, 2},
          new short[] {6, 0, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 1, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0xF, 1, 0x78, 0x12C, 1, 1, 5, 0, 2},
          new short[] {0xA, 1, 1, 0, 0, 0, 0, 0, 2},
          new short[] {6, 1, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 0, 0, 0, 0, 0, 0, 0, 2},
          new short[] {6, 2, 1, 0, 0, 0, 4, 0, 2},
          new short[] {6, 2, 3, 0, 0, 0, 7, 0, 2},
          new short[] {0xF, 1, 0xF0, 0xAA, 1, 1, 0, 0, 2},
          new short[] {0xF, 0, 0, 0xE1, 1, 1, 0, 0, 2},
          new short[] {0xA, 1, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 0, 1, 0, 0, 0, 0, 0, 2},
          new short[] {6, 1, 2, 0, 0, 0, 0, 0, 2},
          new short[] {6, 0, 2, 0, 0, 0, 0, 0, 2},
          new short[] {6, 1, 3, 0, 0, 0, 4, 0, 2},
          new short[] {6, 0, 3, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 3, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 5, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 0, 0, 0, 0, 0, 5, 0, 2},
          new short[] {0xA, 1, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 2, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 3, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 5, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0x19, 0, 0, 0, 0, 0, 1, 0, 2},
          new short[] {0xA, 4, 1, 0, 0, 0, 1, 0, 2},
          new short[] {0xE, 5, 0, 0, 0, 0, 1, 0, 2}
        };
        break;

      // Unlisted ids land here and leave script null; this break keeps the default from falling
      // into case 306.
      default:
        break;

      case 306:
        script = new short[][] {
          new short[] {6, 0, 0xC, 0, 0, 0, 2, 0, 2},
          new short[] {0xF, 0, -1, 0x10F, 1, 1, 0, 0, 1},
          new short[] {6, 0, 0xC, 0, 0, 0, 1, 0, 2},
          new short[] {6, 0, 0xC, 0, 0, 0, 1, 0, 2},
          new short[] {0x1D, 0, 8, 1, 0, 0, 2, 0, 1},
          new short[] {6, 0, 8, 0, 0, 0, 0, 0, 1},
          new short[] {0x1D, 0, 0, 0, 0, 0, 4, 0, 1},
          new short[] {6, 0, 0, 0, 0, 0, 0, 0, 1},
          new short[] {0xF, 0, -1, 0x10F, 1, 0, 0, 0, 1},
          new short[] {5, 6, 0xD, 0, 0, 0, 0, 0, 0},
          new short[] {6, 0, 0, 0, 0, 0, 1, 0, 2}
        };
        break;

      case 905:
        script = new short[][] {
          new short[] {0xF, 0, 0x24, 0x160, 1, 1, 5, 0, 1},
          new short[] {6, 0, 0, 0, 0, 0, 4, 0, 1},
          new short[] {9, 0, 1, 0, 0, 0, 0, 0, 1},
          new short[] {6, 0, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 0xA, 0, 0, 0, 0, 0, 0, 2},
          new short[] {5, 9, 0, 0, 0, 0, 1, 0, 0},
          new short[] {0x15, 0x123, 0x160, 0, 0, 0, 4, 0, 0},
          new short[] {0xA, 7, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 8, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 9, 1, 0, 0, 0, 0, 0, 2},
          new short[] {5, 0xA, 0, 0, 0, 0, 1, 0, 0},
          new short[] {0x16, 0, 0, 0, 0, 0, 1, 0, 0},
          new short[] {5, 0xB, 0, 0, 0, 0, 1, 0, 0},
          new short[] {0x1E, 0, 0, 0, 0, 0, 4, 0, 0},
          new short[] {0xA, 7, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 8, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 9, 0, 0, 0, 0, 0, 0, 2}
        };
        break;

      case 9051:
        script = new short[][] {
          new short[] {0x1D, 0, 1, 0, 1, 0, 4, 0, 1},
          new short[] {9, 0, 1, 0, 0, 0, 0, 0, 1},
          new short[] {0xF, 0, -1, 0x15F, 0, 0, 0, 0, 1},
          new short[] {0xA, 0xA, 0, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 7, 1, 0, 0, 0, 3, 0, 2},
          new short[] {0xA, 8, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 9, 1, 0, 0, 0, 0, 0, 2},
          new short[] {7, 0, 0, 8, -30, 0, 1, 0, 1},
          new short[] {5, 0xC, 0, 0, 0, 0, 1, 0, 0},
          new short[] {0x1D, 0, 1, 1, 0, 0, 2, 0, 1},
          new short[] {6, 0, 1, 0, 0, 0, 0, 0, 1},
          new short[] {0x1D, 0, 0, 0, 0, 0, 1, 0, 1},
          new short[] {5, 0xD, 0, 0, 0, 0, 1, 0, 0},
          new short[] {0x1D, 7, 0xE, 0x2E, 0, 0, 1, 0, 2},
          new short[] {6, 7, 0xE, 0, 0, 0, 1, 0, 2},
          new short[] {5, 0xE, 0, 0, 0, 0, 1, 0, 0},
          new short[] {9, 8, 1, 0, 0, 0, 2, 0, 2},
          new short[] {6, 8, 1, 0, 0, 0, 0, 0, 2},
          new short[] {0xA, 8, 0, 0, 0, 0, 1, 0, 2},
          new short[] {5, 0xF, 0, 0, 0, 0, 1, 0, 0},
          new short[] {1, 1, 5, 0, 0, 0, 1, 0, 0}
        };
        break;
    }
    // Stored even when null, replacing any earlier script; only a found script resets the index
    // and turns running on, and a null one leaves both as they were.
    Settings.script = script;
    if(script == null)
    {
      return;
    } else
    {
      Settings.scriptIndex = 0;
      Settings.scriptRunning = true;
      return;
    }
  }

  public static void reset()
  {
  }

  /**
   * Executes at most one batch per call. Instant opcodes mark their row 99. Opcodes 6, 7 and 8
   * mark it 1, so it waits. Camera opcodes 21 to 24 leave it at 0 until their condition holds, so
   * they are issued again on later calls.
   */
  public static void runScript()
  {
    if(!Settings.scriptRunning)
    {
      return;
    }
    // column 6 of the first step holds the number of steps run together; column 7 holds each step's state
    short batchSize = Settings.script[Settings.scriptIndex][6];
    // Cleared by any row still below 99, including rows at 1 waiting on an actor, so the index
    // stays put and the same batch is checked again on the next call.
    boolean finished = true;
    for(int i = Settings.scriptIndex; i < Settings.scriptIndex + batchSize; i++)
    {
      // Rows already at 1 or 99 are not dispatched again; only their state is counted below.
      if(Settings.script[i][7] == 0)
      {
        switch(Settings.script[i][0])
        {
          case 1:
            // This shows story text column 1 full screen (state 16), which then goes to state
            // column 2, e.g. the epilogue and then the title menu.
            showMessage(GameData.storyText[Settings.script[i][1]]);
            ScreenFlow.returnState = Settings.script[i][2];
            Settings.script[i][7] = 99;
            break;

          case 2:
            enterLevel(Settings.script[i][1]);
            Settings.script[i][7] = 99;
            break;

          case 3:
            // A column 2 of 0 requests repeat, and column 3 is passed through unchanged as the
            // third argument.
            playMusic(GameData.musicTracks[Settings.script[i][1]], Settings.script[i][2] == 0, Settings.script[i][3]);
            Settings.script[i][7] = 99;
            break;

          case 4:
            stopMusic();
            Settings.script[i][7] = 99;
            break;

          case 5:
            GameScreen.showDialog(Settings.script[i][1], Settings.script[i][2]);
            Settings.script[i][7] = 99;
            break;

          case 6:
            // Column 2 is the action and a column 3 of 0 sets loop. State 1 means the row waits:
            // the actor's trigger holds this row index, and the batch cannot finish until column 7
            // reaches 99.
            applyActorAction(resolveTarget(i), Settings.script[i][2], Settings.script[i][3] == 0, i);
            Settings.script[i][7] = 1;
            break;

          case 7:
            // When column 3 plus baseIndex is positive, column 2 is rewritten as an anchor actor's
            // pixel X plus column 4. With baseIndex 41, script 9051's row {7,0,0,8,-30,...} reads
            // actor 48 and stores that actor's pixel X minus 30.
            if(Settings.script[i][3] + baseIndex > 0)
            {
              int anchorX = Settings.actors[Settings.script[i][3] + baseIndex - 1].posX >> 8;
              Settings.script[i][2] = (short)(anchorX + Settings.script[i][4]);
            }
            // Here the actor index is column 1 as given, without resolveTarget.
            int actorIndex = Settings.script[i][1];
            short targetX = Settings.script[i][2];
            // Only actors with flags[3] set get a target, but the row still goes to state 1 either
            // way. Positions carry 8 fractional bits, hence the shifts by 8.
            if(Settings.actors[actorIndex] != null && Settings.actors[actorIndex].flags[3])
            {
              Settings.scriptRunning = true;
              Settings.actors[actorIndex].targetX = targetX;
              Settings.actors[actorIndex].trigger = i;
              if(Settings.actors[actorIndex].posX >> 8 < targetX)
              {
                applyActorAction(actorIndex, 1, false, i);
              } else
              if(Settings.actors[actorIndex].posX >> 8 > targetX)
              {
                applyActorAction(actorIndex, 1, false, i);
              }
            }
            Settings.script[i][7] = 1;
            break;

          case 8:
            actorIndex = resolveTarget(i);
            // Compares pixel Y with column 2: an actor above the target value gets action 5, one
            // below it gets action 4, and an equal one gets no action, though targetY and trigger
            // are still set.
            short targetY = Settings.script[i][2];
            if(Settings.actors[actorIndex] != null && Settings.actors[actorIndex].flags[3])
            {
              Settings.scriptRunning = true;
              Settings.actors[actorIndex].targetY = targetY;
              Settings.actors[actorIndex].trigger = i;
              if(Settings.actors[actorIndex].posY >> 8 < targetY)
              {
                applyActorAction(actorIndex, 5, false, i);
              } else
              if(Settings.actors[actorIndex].posY >> 8 > targetY)
              {
                applyActorAction(actorIndex, 4, false, i);
              }
            }
            Settings.script[i][7] = 1;
            break;

          case 9:
            actorIndex = resolveTarget(i);
            // A column 2 of 1 passes true to setFacing; any other value passes false.
            boolean facingRight = Settings.script[i][2] == 1;
            if(Settings.actors[actorIndex] != null && Settings.actors[actorIndex].flags[3])
            {
              Settings.actors[actorIndex].setFacing(facingRight);
            }
            Settings.script[i][7] = 99;
            break;

          case 10:
            actorIndex = resolveTarget(i);
            // flags[3], written here, is the gate tested by opcodes 7, 8 and 9 and by
            // applyActorAction. Script 100, for example, sets it with 1 before its opcode 6 rows
            // and clears it with 0 afterwards.
            boolean enabled = Settings.script[i][2] == 1;
            if(Settings.actors[actorIndex] != null)
            {
              Settings.actors[actorIndex].flags[3] = enabled;
            }
            Settings.script[i][7] = 99;
            break;

          case 11:
            actorIndex = resolveTarget(i);
            if(Settings.actors[actorIndex] != null)
            {
              // Clears flags[2], which opcode 33 requires, as well as flags[3].
              Settings.actors[actorIndex].flags[2] = false;
              Settings.actors[actorIndex].flags[3] = false;
            }
            Settings.script[i][7] = 99;
            break;

          case 12:
            GameScreen.showConfirmA = true;
            Settings.script[i][7] = 99;
            break;

          case 13:
            short stage = Settings.script[i][1];
            // Releases the animation images for the stage given in column 1, then switches to
            // state 4.
            cMIDlet.gameState.releaseAnimImages(stage);
            Settings.state = 4;
            Settings.script[i][7] = 99;
            break;

          case 14:
            // Level 100 advances to 101 before the state in column 1 is applied. Script 100's last
            // row targets state 5, which also clears inGameMenu.
            if(Settings.level == 100)
            {
              Settings.level++;
            }
            if(Settings.script[i][1] == 5)
            {
              GameScreen.inGameMenu = false;
            }
            Settings.state = Settings.script[i][1];
            game.returnToMenu();
            Settings.script[i][7] = 99;
            break;

          case 15:
            actorIndex = resolveTarget(i);
            short x = Settings.script[i][2];
            short y = Settings.script[i][3];
            if(Settings.actors[actorIndex] != null)
            {
              // A negative coordinate leaves that axis unchanged. Script 306's row
              // {15,0,-1,271,...} keeps X and sets Y to 271 pixels, stored as 271 << 8 = 69376.
              if(x >= 0)
              {
                Settings.actors[actorIndex].posX = x << 8;
              }
              if(y >= 0)
              {
                Settings.actors[actorIndex].posY = y << 8;
              }
            }
            Settings.script[i][7] = 99;
            break;

          case 16:
            Settings.stopRequested = true;
            Settings.script[i][7] = 99;
            break;

          // Opcodes 17, 19, 20, 26 and 27 complete at once with no other effect.
          case 17:
            Settings.script[i][7] = 99;
            break;

          case 19:
            Settings.script[i][7] = 99;
            break;

          case 20:
            Settings.script[i][7] = 99;
            break;

          case 21:
            Camera.startScroll(Settings.script[i][1], Settings.script[i][2], Settings.script[i][3] == 0);
            // While Settings.cameraMoved is true, the row stays at 0, so the scroll call is
            // issued again on every tick until the flag clears.
            if(!Settings.cameraMoved)
            {
              Settings.script[i][7] = 99;
            }
            break;

          case 22:
            Camera.stopScroll();
            if(!Settings.cameraMoved)
            {
              Settings.script[i][7] = 99;
            }
            break;

          case 23:
            // Retried on each call until Camera.selectTarget returns true.
            if(Camera.selectTarget(Settings.script[i][1]))
            {
              Settings.script[i][7] = 99;
            }
            break;

          // Retried on each call until Camera.resetTarget returns true.
          case 24:
            if(Camera.resetTarget())
            {
              Settings.script[i][7] = 99;
            }
            break;

          case 25:
            cMIDlet.gameState.startFlash();
            Settings.script[i][7] = 99;
            break;

          case 26:
            Settings.script[i][7] = 99;
            break;

          case 27:
            Settings.script[i][7] = 99;
            break;

          case 28:
            Camera.addScrollOffset(Settings.script[i][1], Settings.script[i][2]);
            Settings.script[i][7] = 99;
            break;

          case 29:
            actorIndex = resolveTarget(i);
            // Column 3 is the new type and column 2 the new state, the reverse of the order they
            // are passed in.
            short newType = Settings.script[i][3];
            short newState = Settings.script[i][2];
            if(Settings.actors[actorIndex] != null)
            {
              Settings.actors[actorIndex].changeType(newType, newState);
            }
            Settings.script[i][7] = 99;
            break;

          case 30:
            Camera.setBounds(-1, -1);
            Settings.script[i][7] = 99;
            break;

          case 31:
            Camera.resetBounds();
            Settings.script[i][7] = 99;
            break;

          case 33:
            actorIndex = resolveTarget(i);
            // Copies position from a source actor in column 3, offset by baseIndex when column 5
            // is nonzero, sets the action from column 4 and takes the source's flags[0] as facing.
            // Script 101's row {33,1,2,0,6,1,...,2} targets actor baseIndex+1, copies from actor
            // baseIndex and uses action 6.
            short sourceId = Settings.script[i][3];
            boolean relativeSource = Settings.script[i][5] != 0;
            short actionId = Settings.script[i][4];
            int offset = 0;
            if(relativeSource)
            {
              offset = baseIndex;
            }
            // Requires flags[2] on the target rather than flags[3].
            if(Settings.actors[actorIndex] != null && Settings.actors[actorIndex].flags[2])
            {
              Settings.actors[actorIndex].posX = Settings.actors[sourceId + offset].posX;
              Settings.actors[actorIndex].posY = Settings.actors[sourceId + offset].posY;
              Settings.actors[actorIndex].setState(actionId, 1);
              Settings.actors[actorIndex].setFacing(Settings.actors[sourceId + offset].flags[0]);
            }
            Settings.script[i][7] = 99;
            break;

          case 34:
            actorIndex = resolveTarget(i);
            if(Settings.actors[actorIndex] != null)
            {
              // These are fixed offsets of 120 and 160 from Settings.cameraX and Settings.cameraY.
              Settings.actors[actorIndex].posY = (Settings.cameraY + 160) << 8;
              Settings.actors[actorIndex].posX = (Settings.cameraX + 120) << 8;
            }
            Settings.script[i][7] = 99;
            break;

          case 35:
            actorIndex = resolveTarget(i);
            short localX = Settings.script[i][2];
            short localY = Settings.script[i][3];
            short offsetX = Settings.script[i][4];
            short offsetY = Settings.script[i][5];
            if(Settings.actors[actorIndex] != null)
            {
              // Places the actor at the camera position plus columns 4 and 5 plus columns 2 and 3.
              // Script 101's row {35,7,70,271,240,0,...,2} puts actor baseIndex+7 at cameraX + 310
              // and cameraY + 271 pixels.
              Settings.actors[actorIndex].posY = (Settings.cameraY + offsetY + localY) << 8;
              Settings.actors[actorIndex].posX = (Settings.cameraX + offsetX + localX) << 8;
            }
            Settings.script[i][7] = 99;
            break;

          case 36:
            GameScreen.showConfirmB = true;
            Settings.script[i][7] = 99;
            break;

          default:
            // An unknown opcode leaves column 7 at 0, so the batch does not finish and the row is
            // dispatched and printed again on the next call.
            System.out.println("Script: err");
            break;
        }
      }
      // Rows at 0 or 1 count as unfinished; only 99 marks a row done.
      if(Settings.script[i][7] < 99)
      {
        finished = false;
      }
    }

    // Because && short-circuits, the index grows only when finished is true; running stops once
    // the new index reaches the table length. Script 306's first row opens a batch of 2, so the
    // index goes 0, 2, 3, 4, 6, 8 and, after the final batch of 1, reaches 11 and ends the script.
    if(finished && (Settings.scriptIndex += batchSize) >= Settings.script.length)
    {
      Settings.scriptRunning = false;
    }
  }

  /**
   * The second argument is 240 divided by the font height, minus one; a font height of 20 would
   * give 11. State 16 is what opcode 1 relies on to show the text full screen.
   */
  public static void showMessage(String text)
  {
    UiHelper.messageText = UiHelper.wrapText(text, 240 / UiConstants.FONT_HEIGHT - 1);
    Settings.state = 16;
  }

  public static void enterLevel(int mapId)
  {
    // Map 306 with target -1 starts a purchase instead of leaving, but only when
    // PurchaseScreen.soundEnabled is set and GameData.active is clear.
    if(Settings.level == 306 && mapId == -1 && PurchaseScreen.soundEnabled && !GameData.active)
    {
      PurchaseScreen.beginPurchase(0);
      return;
    }
    // Any other negative map id ends the stage: the world map opens, without saving.
    if(mapId < 0)
    {
      cMIDlet.gameState.openWorldMap();
      return;
    } else
    {
      // A non-negative id becomes the current level and is saved to the current slot before state
      // 2 starts with a zeroed timer and a forced redraw.
      Settings.level = mapId;
      GameScreen.saveGame(GameScreen.saveSlot);
      Settings.stateTimer = 0;
      Screen.redraw = true;
      Settings.state = 2;
      return;
    }
  }

  public static void playMusic(String id, boolean repeat, int volume)
  {
    // Uses the static game field, so it must have been set by the constructor first.
    game.music.play(id, repeat, volume);
  }

  public static void stopMusic()
  {
    game.music.stop();
  }

  public static void loadMapData(int mapId)
  {
    // The path is built from the id, so map 101 opens /m_date/p101.DAT.
    Screen.openFile((new StringBuffer("/m_date/p")).append(mapId).append(".DAT").toString());
    // The camera returns to the origin and its bounds are reset before the object table is
    // rebuilt.
    Settings.cameraX = 0;
    Settings.cameraY = 0;
    Camera.resetBounds();
    // The object table is built here, before the loader loads the images of its types.
    buildScriptTable();
  }

  // column 8 selects an absolute actor index (1) or one relative to baseIndex (2)
  private static int resolveTarget(int index)
  {
    // Column 8 values other than 1 and 2 leave the target at actor 0.
    int target = 0;
    if(Settings.script[index][8] == 1)
    {
      target = Settings.script[index][1];
    } else
    if(Settings.script[index][8] == 2)
    {
      // With baseIndex 41, a mode-2 row naming actor 7 resolves to 48.
      target = baseIndex + Settings.script[index][1];
    }
    return target;
  }

  /**
   * Does nothing when the actor is missing or its flags[3] is clear. repeat can only set loop to
   * true; false leaves any earlier loop value in place. trigger records the script row that issued
   * the action.
   */
  private static void applyActorAction(int actorIndex, int actionId, boolean repeat, int scriptIndex)
  {
    if(Settings.actors[actorIndex] != null && Settings.actors[actorIndex].flags[3])
    {
      Settings.actors[actorIndex].setState(actionId, 1);
      if(repeat)
      {
        Settings.actors[actorIndex].loop = true;
      }
      Settings.actors[actorIndex].trigger = scriptIndex;
    }
  }

  /**
   * Builds Settings.spriteData from three parts: the 41 fixed records of 11 shorts, then the
   * current stage's table fetched with argument 1, then the same stage's table with argument 0. It
   * then hands the total to the camera.
   */
  public static void buildScriptTable()
  {
    short[] prefix = {
      0, 0, 12, 0, 0, 0, 0, 40, 0, 0, 0,
      1, 0, 0, 0, 0, 0, 0, 120, 224, 0, 0,
      2, 0, 0, 0, 0, 0, 0, 120, 224, 0, 0,
      3, 0, 0, 0, 0, 0, 0, 120, 224, 0, 0,
      1, 6, 0, 0, 0, 0, 0, 120, 224, 0, 0,
      1, 5, 0, 0, 0, 0, 0, 120, 224, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      63, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      63, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      63, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      63, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      63, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      63, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      63, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      63, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      63, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      3, 0, 20, 0, 0, 0, 0, 120, 224, 0, 0,
      64, 0, 20, 0, 0, 0, 0, 120, 224, 0, 0,
      65, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      65, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      65, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      65, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      65, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      65, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      65, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      65, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      65, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      46, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      71, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      79, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0
    };
    // 41 records of 11 shorts give baseIndex 41, which is also the record index where the
    // argument-1 table begins.
    baseIndex = prefix.length / 11;
    short[] relativeObjects = null;
    // The stage group is the level's hundreds digit: level 306 uses stage3Table, and 2xx and 8xx
    // levels share one table. A hundreds value with no case leaves the array null, so that part
    // adds nothing.
    switch(Settings.level / 100)
    {
      case 1:
        relativeObjects = CodeTables.stage1Table(1);
        break;

      case 2:
      case 8:
        relativeObjects = CodeTables.stage2And8Table(1);
        break;

      case 3:
        relativeObjects = CodeTables.stage3Table(1);
        break;

      case 4:
        relativeObjects = CodeTables.stage4Table(1);
        break;

      case 5:
        relativeObjects = CodeTables.stage5Table(1);
        break;

      case 6:
        relativeObjects = CodeTables.stage6Table(1);
        break;

      case 7:
        relativeObjects = CodeTables.stage7Table(1);
        break;

      case 9:
        relativeObjects = CodeTables.stage9Table(1);
        break;
    }
    // mapObjects is chosen with the same grouping as relativeObjects, but with argument 0, and is
    // placed after relativeObjects.
    short[] mapObjects = null;
    switch(Settings.level / 100)
    {
      case 1:
        mapObjects = CodeTables.stage1Table(0);
        break;

      case 2:
      case 8:
        mapObjects = CodeTables.stage2And8Table(0);
        break;

      case 3:
        mapObjects = CodeTables.stage3Table(0);
        break;

      case 4:
        mapObjects = CodeTables.stage4Table(0);
        break;

      case 5:
        mapObjects = CodeTables.stage5Table(0);
        break;

      case 6:
        mapObjects = CodeTables.stage6Table(0);
        break;

      case 7:
        mapObjects = CodeTables.stage7Table(0);
        break;

      case 9:
        mapObjects = CodeTables.stage9Table(0);
        break;
    }
    // Null tables count as length 0, so spriteData may hold only the prefix.
    int relativeSize = relativeObjects == null ? 0 : relativeObjects.length;
    int mapSize = mapObjects == null ? 0 : mapObjects.length;
    Settings.spriteData = new short[prefix.length + relativeSize + mapSize];
    System.arraycopy(prefix, 0, Settings.spriteData, 0, prefix.length);
    if(relativeSize > 0)
    {
      System.arraycopy(relativeObjects, 0, Settings.spriteData, prefix.length, relativeSize);
    }
    if(mapSize > 0)
    {
      System.arraycopy(mapObjects, 0, Settings.spriteData, prefix.length + relativeSize, mapSize);
    }
    // The count passed is in shorts, not in 11-short records.
    Camera.initSprites(Settings.spriteData.length);
    Camera.recycleSprites();
  }
}
