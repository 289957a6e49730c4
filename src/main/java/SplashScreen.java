/*
 * Runs the startup logo sequence, the exit dialog and the pause screen on a 240 by 320 layout.
 * loadImages must run before drawFrame. Each call of drawFrame advances a state machine one step:
 * a logo hold, then a sound prompt that waits for a key and may start MIDI music, then a scripted
 * logo animation. When the animation ends it frees its images and the player and sets
 * demoScreenShown. The exit dialog and the pause screen each act on the key code left in the
 * static currentScreen, then draw. The static initializer reads the screen size from GameScreen
 * and derives layout values and a label font from it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SplashScreen {
	/**
	 * Cleared when the confirm page is cancelled with -7.
	 */
	public static boolean exitDialogOpen;
	public static boolean trialExpired;
    /**
     * Read from GameScreen once, when the class loads.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static Font labelFont;
    private static int logoBaseY;
    private static int logoOffsetY;
    private static int logoStep;
    private static int logoSpacing;
    /**
     * Screen height minus 20. The soft key labels are placed relative to it.
     */
    private static int buttonBaseY;
    private static int logoStart;
    /**
     * True only for a 128-pixel-wide screen, where smaller logo layout values are used.
     */
    private static boolean isLowRes;
    /**
     * Static, so loadImages loads it only once.
     */
    private static Image titleImage;
    /**
     * These images are dropped when the animation ends, except exitInfoImage, which the exit dialog
     * still draws.
     */
    private Image bgImage;
    private Image[] levelLogos;
    private Image gameLogo;
    private Image soundBgImage;
    private Image levelStarImage;
    private Image logo51;
    private Image logo52;
    private Image exitInfoImage;
    public static boolean splashRunning;
    /**
     * Set once the last animation frame has released its resources.
     */
    public static boolean demoScreenShown;
    /**
     * Holds the latest key code. drawFrame, drawExitDialog and drawPauseScreen compare it with -7,
     * -6, -5 and KEY_NUM5.
     */
    public static int currentScreen;
    private Player musicPlayer;
    /**
     * Counts drawFrame calls spent in the current state. It is reset to 0 whenever the state
     * advances.
     */
    private int animCounter;
    /**
     * -1 is the logo hold, 0 the sound prompt, and 1 to 25 the animation. Any later state draws
     * nothing.
     */
    private int state;
    /**
     * soundAccepted and soundDeclined are set to 1 by the sound prompt, and both stay 0 until a
     * key is chosen there.
     */
    public int soundAccepted;
    public int soundDeclined;
    private String[] exitInfoLines;
    /**
     * 0 is the confirm page and 1 the info page. Reaching 2 leaves the application.
     */
    public int exitPage;
    /**
     * Cleared by drawPauseScreen when a resume key is seen.
     */
    public static boolean pausedFlag;
    
    public SplashScreen() {
        this.bgImage = null;
        this.logo51 = null;
        this.logo52 = null;
        this.exitInfoImage = null;
        this.levelStarImage = null;
        this.musicPlayer = null;
        // Starting at -1 makes the first drawFrame calls hold the logo before the sound prompt.
        this.state = -1;
        this.soundAccepted = 0;
        this.soundDeclined = 0;
        this.exitInfoLines = new String[]{"更多精彩游戏", "尽在游戏频道", "games.portal.example\n"};
    }
    public final void loadImages() {
        // A missing title file is only logged and leaves the image null, so it is tried again on
        // the next call.
        if (SplashScreen.titleImage == null) {
            try {
                SplashScreen.titleImage = Image.createImage("/title.png");
            }
            catch (Exception e) {
                System.out.println("LOGO picture is not exist");
            }
        }
        // All the other loads share one try. The first failure skips the rest and leaves the later
        // fields, including the player, null.
        try {
            this.gameLogo = Image.createImage("/logo2/gameLogo.png");
            this.soundBgImage = Image.createImage("/logo2/soundAsk.png");
            this.bgImage = Image.createImage("/logo2/bg.png");
            this.levelLogos = new Image[6];
            for (int i = 0; i < 6; ++i) {
                this.levelLogos[i] = Image.createImage("/logo2/logo" + i + ".png");
            }
            this.logo51 = Image.createImage("/logo2/logo51.png");
            this.logo52 = Image.createImage("/logo2/logo52.png");
            this.exitInfoImage = Image.createImage("/logo2/last.png");
            this.levelStarImage = Image.createImage("/logo2/levelstar.png");
            Image.createImage("/logo2/hotG.png");
            // The track is opened as a resource stream through the String class, so the path is
            // taken from the archive root.
            this.musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/gj.mid"), "audio/midi");
        }
        catch (Exception e2) {
            System.out.println("there is a error when init");
        }
    }
    
    public final void drawFrame(final Graphics g) {
        // Only states 2 to 25 sleep, 80 ms per call. This sets the pace of the one-call animation
        // frames, while the hold states count calls instead.
        if (this.state >= 2 && this.state <= 25) {
            try {
                Thread.sleep(80L);
            }
            catch (Exception ex) {}
        }
        // A case that ends in break moves to the next state with the counter reset. A case that
        // returns stays in its state for the next call.
        switch (this.state) {
            default: {
                break;
            }
            // Holds the logo for 20 calls before the prompt.
            case -1: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.gameLogo, 120, 147, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawImage(this.levelStarImage, 15, 160, Graphics.TOP | Graphics.LEFT);
                if (++this.animCounter < 20) {
                    return;
                }
                break;
            }
            case 0: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.gameLogo, 120, 147, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawImage(this.soundBgImage, 0, 261, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelStarImage, 15, 160, Graphics.TOP | Graphics.LEFT);
                // sound prompt: right soft key skips the music, the others start it
                switch (currentScreen) {
                    // Leaves the music unstarted and records soundDeclined.
                    case -7: {
						this.soundDeclined = 1;
                        this.state = 1;
                        break;
                    }
                    // Keys 5, -5 and -6 start the music. If the start fails, the error is printed
                    // and the prompt still moves on with soundAccepted set.
                    case Canvas.KEY_NUM5:
                    case -6:
                    case -5: {
                    	try {
							this.musicPlayer.start();
							System.out.println("is playing");
						} catch (Exception e) {
							e.printStackTrace();
						}
                        this.soundAccepted = 1;
                        this.state = 1;
                        break;
                    }
                }
                // Returning skips the shared advance at the end. The state is set directly, and
                // animCounter is still 0 from leaving state -1.
                return;
            }
            // State 1 holds for 10 calls. From state 2 on, each state lasts one call.
            case 1: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 46, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[0], 97, 139, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[1], 149, 139, Graphics.TOP | Graphics.LEFT);
                if (++this.animCounter < 10) {
                    return;
                }
                break;
            }
            // States 2 to 24 each draw the background with a different placement of levelLogos,
            // logo51 and logo52, so each sleep step shows one frame of the motion.
            case 2: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 46, 134, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[0], 97, 142, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[1], 149, 142, Graphics.TOP | Graphics.LEFT);
                break;
            }
        case 3: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 46, 143, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[0], 97, 151, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[1], 149, 151, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 5: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo51, 95, 124, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 6: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo52, 95, 123, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 7: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 8: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo51, 95, 124, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 9: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo52, 95, 123, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[5], 152, 118, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 10: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo51, 43, 124, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo52, 147, 123, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 11: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo52, 43, 123, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[5], 97, 118, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo51, 147, 124, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 12: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo52, 95, 123, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[5], 152, 118, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 13: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo51, 43, 124, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo52, 147, 123, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 14: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo52, 43, 123, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 145, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo51, 147, 124, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 15: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 143, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[5], 152, 121, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 16: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[5], 47, 121, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 130, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 17: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo52, 43, 123, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 126, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo51, 147, 124, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 18: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 127, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[5], 152, 122, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 19: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[3], 45, 167, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 20: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[3], 45, 132, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[5], 152, 124, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 21: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[3], 45, 127, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.logo52, 147, 123, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 22: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[3], 45, 124, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 23: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[3], 45, 127, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[4], 150, 150, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 24: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[3], 45, 127, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[4], 150, 141, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 25: {
                g.drawImage(this.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[3], 45, 127, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[2], 97, 131, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.levelLogos[4], 150, 133, Graphics.TOP | Graphics.LEFT);
                // last frame of the animation: free the splash resources
                if (this.animCounter == 9) {
                    this.gameLogo = null;
                    this.soundBgImage = null;
                    this.bgImage = null;
                    for (int i = 0; i < 6; ++i) {
                        this.levelLogos[i] = null;
                    }
                    this.levelLogos = null;
                    this.logo51 = null;
                    this.logo52 = null;
                    this.levelStarImage = null;
                    // The player is stopped before it is closed, and the field is cleared so it is
                    // never reused. A player that never loaded is only logged, as at the prompt.
                    try {
                    	System.out.println("stop");
                        this.musicPlayer.stop();
                        this.musicPlayer.close();
                    }
                    catch (Exception e2) {
                    	e2.printStackTrace();
                    }
                    this.musicPlayer = null;
                    System.gc();
                    SplashScreen.demoScreenShown = true;
                }
                if (++this.animCounter < 10) {
                    return;
                }
                break;
            }
        }
        // This is the shared advance step for every case that breaks, including states past 25.
        this.animCounter = 0;
        ++this.state;
    }
    
    /**
     * Applies the pending input, then draws the page. Page 0 is the confirm page and page 1 is
     * the info page. -7 cancels on page 0 (resuming sound) and quits on page 1. -6 moves to the
     * next page, and reaching 2 opens the site and quits.
     */
    public final void drawExitDialog(final Graphics g) {
        switch (SplashScreen.currentScreen) {
        case -7:
			switch (this.exitPage) {
			case 0:
				SplashScreen.exitDialogOpen = false;
				// Cancelling also restarts game audio through GameScreen.resumeSound.
				GameScreen.resumeSound();
				break;

        	case 1: {
				GameMidlet.getInstance().notifyDestroyed();
				break;
        	}
			}
            break;
        case -6:
			(this.exitPage)++;
			
            switch (this.exitPage) {
            case 2: {
				// Page 2 passes the site address to DCLap.requestUrl, then the application is
				// destroyed.
				DCLap.requestUrl("http://games.portal.example/?from=game");
				GameMidlet.getInstance().notifyDestroyed();
			}
            	break;
			}
			break;
        }
        // Page 0 clears the measured screen to black. Page 1 draws the kept info image instead,
        // and any other page draws no background.
        switch (this.exitPage) {
			case 0: {
				g.setColor(0);
				g.fillRect(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
				break;
			}
			case 1: {
				g.drawImage(this.exitInfoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}

        g.setColor(16777215);
        // The info lines start at y 88 and step 23, giving rows at 88, 111 and 134.
        int y = 88;
        switch (this.exitPage) {
		case 0: {
			g.drawString("确认退出？", 120, 160, Graphics.TOP | Graphics.HCENTER);
			break;
		}
		case 1: {
			for (int i = 0; i < this.exitInfoLines.length; i++) {
				g.drawString(this.exitInfoLines[i], 120, y, Graphics.TOP | Graphics.HCENTER);
				y += 23;
			}
			break;
		}
		}
        
        // The left label is TOP|LEFT at x 6. The right label is TOP|RIGHT at width minus 6, so
        // the two labels mirror each other.
        drawSoftKey((this.exitPage == 0) ? "是" : "确认", 16777215, -5, g);
        // right soft key label, anchored to the right edge
        final String rightLabel = (this.exitPage == 0) ? "否" : "退出";
        g.setColor(16777215);
        // Drawn in white with outline 147813, the same pair drawSoftKey uses, so both labels
        // match.
        drawOutlinedText(g, rightLabel, SplashScreen.screenWidth - 6, SplashScreen.buttonBaseY - 5, Graphics.TOP | Graphics.RIGHT, 16777215, 147813);
    }
    
    public static void drawPauseScreen(final Graphics g) {
        // Any of the three confirm keys clears pausedFlag and resumes sound. This call still draws
        // the pause screen once.
        switch (SplashScreen.currentScreen) {
        	case -5:
			case -6:
			case Canvas.KEY_NUM5: {
				SplashScreen.pausedFlag = false;
				GameScreen.resumeSound();
				break;
			}
		}
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("游戏暂停中", 120, 160, Graphics.TOP | Graphics.HCENTER);
		// An offset of -10 puts the label 30 pixels above the bottom, so y is 290 on a 320-pixel
		// screen.
		drawSoftKey("继续游戏", 16777215, -10, g);
    }
    
    /**
     * Draws the text four times in outlineColor, shifted one pixel left, right, up and down, then
     * once in textColor on top. This gives a one-pixel border, and textColor is the color left set
     * afterwards.
     */
    private static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int anchor, final int textColor, final int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
    
    private static void drawSoftKey(final String text, final int textColor, final int yOffset, final Graphics g) {
        g.setColor(textColor);
        // Left labels always start at x 6, and yOffset is added to buttonBaseY. An offset of -5 on
        // a 320-pixel screen gives y 295.
        drawOutlinedText(g, text, 6, SplashScreen.buttonBaseY + yOffset, Graphics.TOP | Graphics.LEFT, textColor, 147813);
    }
    
    /**
     * With exitAfter, the application is destroyed even when the platform request throws.
     */
    public static void openWebsite(final String url, final boolean exitAfter) {
        try {
        	// A failed request only prints its stack trace.
        	GameMidlet.getInstance().platformRequest(url);
        }
        catch (Exception ex) {
			ex.printStackTrace();
		}
        if (exitAfter) {
            GameMidlet.getInstance().notifyDestroyed();
        }
    }
    
    static {
    	final String[] array = new String[14];
    	array[0] = "本游戏为试玩版游戏";
    	array[1] = "试玩后可自行选择";
    	array[2] = "购买该游戏。";
    	array[3] = "您尚未购买。";
    	array[4] = "购买一次，付款6元。";
    	array[5] = "(无月租，不含通信费，";
    	array[6] = "需发送3条短信)";
    	array[7] = "即可获得完整版游戏。";
    	array[8] = "永久使用，";
    	array[9] = "不再收取任何费用。";
    	array[10] = "如有任何疑问，";
    	array[11] = "请与ACME客服联系，";
    	array[12] = "电话：010-12345678";
    	array[13] = "邮箱：sms@publisher.example";
        final String[] array2 = new String[8];
        array2[0] = "感谢您的购买！";
        array2[1] = "本游戏已转为完整版游戏";
        array2[2] = "可永久使用，";
        array2[3] = "不再收取任何费用。";
        array2[4] = "如有任何疑问，";
        array2[5] = "请与ACME客服联系，";
        array2[6] = "电话：010-12345678";
        array2[7] = "邮箱：sms@publisher.example";
        // GameScreen must already report the screen size when this class first loads.
        SplashScreen.screenWidth = GameScreen.screenWidth();
        SplashScreen.screenHeight = GameScreen.screenHeight();
        // On a 240 by 320 screen this is not the low-res layout, so logoBaseY is 77, logoSpacing
        // 116 and logoOffsetY 54.
        SplashScreen.logoBaseY = (((SplashScreen.isLowRes = (SplashScreen.screenWidth == 128)) ? 52 : 77));
        SplashScreen.logoSpacing = (SplashScreen.isLowRes ? 79 : 116);
        SplashScreen.logoOffsetY = (SplashScreen.isLowRes ? 37 : 54);
        // logoStep splits the height left under the base into thirds, giving (320 - 77 - 64) / 3 =
        // 59 with integer division. logoStart is then 77 + 2 * 59 = 195.
        SplashScreen.logoStart = SplashScreen.logoBaseY + (SplashScreen.logoStep = (SplashScreen.screenHeight - SplashScreen.logoBaseY - (SplashScreen.isLowRes ? 50 : 64)) / 3) * 2;
        int fontIndex = -1;
        final int[] fontHeights = new int[3];
        fontHeights[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        fontHeights[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        fontHeights[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
		// pick the font size whose height is closest to 18 pixels
		int bestDistance = 100;
		int j = 0;
		while (j < 3) {
			// The strict comparison keeps the smaller size on a tie. Heights 12, 16 and 22 give
			// distances 6, 2 and 4, so the medium size is chosen.
			if (Math.abs(fontHeights[j] - 18) < bestDistance) {
				fontIndex = j;
				bestDistance = Math.abs(fontHeights[j] - 18);
			}
			++j;
		}
		SplashScreen.labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, (fontIndex == 0) ? Font.SIZE_SMALL : ((fontIndex == 1) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
		SplashScreen.labelFont.getHeight();
        SplashScreen.titleImage = null;
        SplashScreen.splashRunning = true;
        SplashScreen.demoScreenShown = false;
        // For a 320-pixel screen this is 300.
        SplashScreen.buttonBaseY = SplashScreen.screenHeight - 18 - 2;
        SplashScreen.exitDialogOpen = false;
        SplashScreen.trialExpired = false;
        SplashScreen.pausedFlag = false;
    }

}
