/*
 * Drives a MIDlet through startup and then its main loop. update first creates the splash screen,
 * then uses one call to arm loading and seven more calls to run one load step each, and finally
 * stores the built Shell as the next screen. After loading, update swaps in the next screen and
 * forwards ticks to it. render shows the exit dialog, a progress bar or the screen itself. The
 * loading flag gates input: onKeyEvent and onStateChange reach the current screen only after it
 * clears.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the startup load as seven steps, one per update call, then hands control to the
 * Shell built in step 4.
 */
public class DCLap extends GameMidlet implements GameContext {

   /**
    * Static and created lazily by the first update; render uses it to draw the exit dialog.
    */
   public static SplashScreen splashScreen;
   private Shell nextScreen;
   private Shell currentScreen;
   private Shell screenToLoad;
   private boolean resourcesLoaded;
   private boolean loading;
   /**
    * Steps finished so far, from 0 to loadSteps; render turns it into the first half of the
    * progress bar.
    */
   private int loadProgress;
   private int loadSteps;
   /**
    * Load percentage reported by the screen after startup. Once getProgress returns -1, update
    * stops polling and the value stays -1, so render draws the screen from then on.
    */
   private int progress;
   

   public final void update(int deltaTime) {
      if (!this.resourcesLoaded) {
         if (splashScreen == null) {
            splashScreen = new SplashScreen();
            splashScreen.loadImages();
         }

         // The arming call returns without loading anything, so a full load takes nine update
         // calls: one to arm, seven for steps 0 to 6, and one to finish.
         if (!this.loading) {
            this.loadSteps = 7;
            this.loadProgress = 0;
            this.loading = true;
            return;
         }

         if (this.loadProgress < this.loadSteps) {
            switch (this.loadProgress) {
               case 0:
                  ImageStore.init();
                  break;
               case 1:
                  GameEngine.initGame();
                  break;
               case 2:
                  ResourceTable.setRange(4, 1);
                  ResourceTable.setRange(4, 1);
                  
                  for(int i = ResourceTable.getTotal(); i > 0; --i) {
                     ResourceTable.advance();
                  }                  

                  // Both lookups use font 1. fontMain gets the first result, and fontSelected and
                  // fontTitle share the second.
                  TextStyle firstFont = Renderer.getFont(1);
                  TextStyle secondFont = Renderer.getFont(1);
                  MenuWidget.fontMain = firstFont;
                  MenuWidget.fontSelected = secondFont;
                  MenuWidget.fontTitle = secondFont;
                  break;
               case 3: {
                  short[][] framesA = ImageStore.loadFrames(new int[]{3407878, 3407880, 3407879});
                  short[][] framesB = ImageStore.loadFrames(new int[]{3407881, 3407883, 3407882});
                  FrameAnimation leftAnim = new FrameAnimation(framesA, true);
                  FrameAnimation rightAnim = new FrameAnimation(framesB, true);
                  MenuWidget.leftCursorAnim = leftAnim;
                  MenuWidget.rightCursorAnim = rightAnim;
                  MenuWidget.leftCursorHeight = 0;

                  // Both cursor heights end as the largest getHeight() + 2 over all frames, so
                  // one value bounds every frame of each animation.
                  int i;
                  for (i = 0; i < leftAnim.getFrameCount(); ++i) {
                     leftAnim.setSequence(i, -1, true);
                     MenuWidget.leftCursorHeight = Math.max(MenuWidget.leftCursorHeight, leftAnim.getHeight() + 2);
                  }

                  MenuWidget.rightCursorHeight = 0;

                  for (i = 0; i < rightAnim.getFrameCount(); ++i) {
                     rightAnim.setSequence(i, -1, true);
                     MenuWidget.rightCursorHeight = Math.max(MenuWidget.rightCursorHeight, rightAnim.getHeight() + 2);
                  }
                  break;
               }
               case 4:
                  // The Shell gets this MIDlet as its GameContext through ShellView. It is kept in
                  // screenToLoad and is neither updated nor drawn until loading completes.
                  this.screenToLoad = new Shell(65536, new ShellView(this));
                  break;
               case 5:
                  // Each record is 11 bytes: command id (1), label (4), one skipped byte, image id
                  // (4), priority (1). An image id of -1 registers the command without an image. A
                  // truncated last record throws ArrayIndexOutOfBoundsException.
                  byte[] commandData = GameScreen.loadResource(3407891);
                  int offset = 0;

                  while(offset < commandData.length) {
                     byte commandId = commandData[offset++];
                     int labelResourceId = Shell.readInt(commandData, offset);
                     offset += 4;
                     ++offset;
                     int imageId = Shell.readInt(commandData, offset);
                     offset += 4;
                     byte priority = commandData[offset++];
                     Image image = null;
                     if (imageId != -1) {
                        image = GameScreen.loadImage(imageId);
                     }

                     GameScreen.registerCommand(commandId, labelResourceId, image, priority);
                  }
                  break;
               case 6:
                  for(int i = 0; i < ImageStore.size(); ++i) {
                     ImageStore.releaseFirst();
                  }               
            }

            ++this.loadProgress;
         } else {
            // Clearing loading also re-enables key and state input, which is ignored while
            // loading.
            this.resourcesLoaded = true;
            this.loading = false;
            // nextScreen becomes currentScreen only on the next update, which runs the else branch
            // below.
            this.nextScreen = this.screenToLoad;
            this.initFrameTimes();
         }
      } else {
         // The swap happens before the update call, so a newly set screen is updated in the same
         // tick it becomes current.
         if (this.nextScreen != this.currentScreen) {
            this.currentScreen = this.nextScreen;
         }

         if (this.currentScreen != null) {
            this.currentScreen.update(deltaTime);
            if (this.progress != -1) {
               this.progress = this.currentScreen.getProgress();
            }
         }
      }

   }

   public final void render(Graphics g) {
      // A quit request raised while no exit dialog is showing is converted here. quitting is
      // cleared and trialExpired is set, so the branch below draws the dialog in this frame and in
      // later frames while quitting stays clear.
      if (quitting && !SplashScreen.trialExpired) {
         quitting = false;
         SplashScreen.trialExpired = true;
      }

      if (SplashScreen.trialExpired && !quitting) {
         splashScreen.drawExitDialog(g);
      } else {
         if (this.loading) {
            // Startup fills at most half the bar: after 3 of 7 steps, 3 * 50 / 7 = 21 percent.
            drawProgressBar(g, this.loadProgress * 50 / this.loadSteps);
         } else if (this.currentScreen != null) {
            if (this.progress != -1) {
               // Screen progress 0..100 maps onto the second half of the bar: a reported 40 draws
               // 50 + 20 = 70 percent.
               drawProgressBar(g, 50 + this.progress / 2);
            } else {
               this.currentScreen.render(g);
            }
         }

      }
   }

   public final void onKeyEvent(int code, int eventType) {
      if (!this.loading) {
         if (this.currentScreen != null) {
            this.currentScreen.onKeyEvent(code, eventType);
         }

      }
   }

   /**
    * Input is ignored while loading. State 1 (resume) calls the screen's onResume, also behind the
    * pause screen, state 5 selects, and other states are ignored.
    */
   public final void onStateChange(int state) {
      if (!this.loading) {
         if (this.currentScreen != null) {
            switch(state) {
               case 1:
                  this.currentScreen.onResume();
                  break;
               case 5:
                  this.currentScreen.onSelect();
            }
         }

      }
   }

   /**
    * Clears the whole screen to white, then draws a centred black outline with a fill inset by 2
    * pixels that covers fillPercent of the inner width. On a 240 by 320 screen the bar is 120 by
    * 12 at (60, 154), and 50 percent fills 116 * 50 / 100 = 58 pixels.
    */
   private static void drawProgressBar(Graphics g, int fillPercent) {
      g.setColor(16777215);
      g.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
      int barWidth = GameScreen.screenWidth() * 88 / 176;
      int barHeight = GameScreen.screenHeight() * 8 / 208;
      if (barHeight < 5) {
         barHeight = 5;
      }

      int barX = GameScreen.screenWidth() - barWidth >> 1;
      int barY = GameScreen.screenHeight() - barHeight >> 1;
      int fillWidth = (barWidth - 4) * fillPercent / 100;
      g.setColor(0);
      g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
      g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
   }

   /**
    * Exceptions from platformRequest are swallowed, so the flags below are set whether or not the
    * request went through. With both trialExpired and quitting set, render skips both the
    * conversion and the exit dialog.
    */
   public static void requestUrl(String url) {
      try {
         GameMidlet.getInstance().platformRequest(url);
      } catch (Exception e) { }

      SplashScreen.trialExpired = true;
      GameMidlet.getInstance().quitting = true;
   }

   
}
