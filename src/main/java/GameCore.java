/*
 * Runs a Java ME puzzle game as one singleton that the host canvas drives through update and
 * render, both switching on the static gameState. Loading happens one numbered step per update: an
 * intro slideshow, then the menu script, graphics, saved settings and language, after which
 * control passes to a menu scene. Menu scenes are LevelManager layers whose int[] commands go
 * through executeCommand, which moves between layers, changes settings, starts or leaves a match-3
 * level, runs the photo viewer and submits scores. Settings are kept in a "Settings" record, and a
 * typed digit sequence toggles a cheat flag.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCore
{
	/**
	 * Set only by the first createInstance call and then used for resource loading and app
	 * properties.
	 */
	private static MIDlet midlet;

	/**
	 * Filled in for the /v, /a and /b tokens in expandTemplate.
	 */
	private final String versionString = Device.getVersion();

	private final String developerName = Device.getDeveloperName();

	private final String publisherName = Device.getPublisherName();

	/**
	 * Holds one STATE_* value. It is static, so createInstance can reset it to the loading screen.
	 */
	private static int gameState = 0;

	/**
	 * Top-level states that update and render dispatch on.
	 */
	private static final int STATE_LOADING_SCREEN = 0;

	private static final int STATE_LOADING_GAME = 1;

	private static final int STATE_CUTSCENE = 2;

	private static final int STATE_SCENE = 3;

	private static final int STATE_FIELD = 4;

	private static final int STATE_WAIT_KEY_RELEASE = 5;

	private static final int STATE_DIALOG = 6;

	/**
	 * Opcodes read from cmd[0] by executeCommand. The values 7 and 10 have no constant and are
	 * matched as literals.
	 */
	private static final int GO_TO_LAYER = 0;

	private static final int GO_TO_LAYER_BY_FLAG = 1;

	private static final int RANDOM_COMMAND = 2;

	private static final int LOOP_COMMAND = 3;

	private static final int ACTION_MOVE_CURSOR_TO_ITEM = 4;

	private static final int ACTION_MOVE_CURSOR_DOWN = 5;

	private static final int ACTION_MOVE_CURSOR_UP = 6;

	private static final int ACTION_REBUILD_MENU_GROUPS = 8;

	private static final int SET_LANGUAGE = 9;

	private static final int CONTINUE_LEVEL = 11;

	private static final int RESUME_LEVEL = 12;

	private static final int EXIT_LEVEL = 13;

	private static final int VOLUME_UP = 14;

	private static final int VOLUME_DOWN = 15;

	private static final int TOGGLE_VIBRATION = 16;

	private static final int SHOW_TEXT_BOX = 17;

	private static final int SCROLL_TEXT_UP = 18;

	private static final int SCROLL_TEXT_DOWN = 19;

	private static final int SET_STATE = 20;

	private static final int ACTION_LOAD_SETTINGS = 21;

	private static final int ACTION_SAVE_SETTINGS = 22;

	private static final int SET_SOUND = 24;

	private static final int STOP_EXIT_LOOP = 25;

	private static final int ACTION_WAIT_KEY_RELEASE = 26;

	private static final int START_BACKDROP = 27;

	private static final int START_CUTSCENE = 28;

	private static final int SET_FOCUS_SPRITE = 29;

	private static final int SET_SPRITE_ANIMATIONS = 30;

	private static final int CHECK_LEVEL_GAMESAVE = 31;

	private static final int SLIDE_LABEL = 32;

	private static final int SHOW_SCORE_TABLE = 33;

	private static final int SEND_SCORES = 34;

	private static final int OPEN_NAME_DIALOG = 35;

	private static final int TRANSITION_TO_LAYER = 36;

	private static final int TRANSITION_TO_COMMAND = 37;

	private static final int SHOW_SEND_LABEL = 38;

	private static final int TOGGLE_MUSIC = 39;

	private static final int RESET_HIGHSCORES = 40;

	private static final int INCREASE_EFFECTS = 41;

	private static final int DECREASE_EFFECTS = 42;

	private static final int SHOW_PHOTO = 43;

	private static final int NEXT_PHOTO = 44;

	private static final int PREV_PHOTO = 45;

	/**
	 * One level of history: setState saves the state it replaces here, and restorePreviousState
	 * swaps it back without saving again.
	 */
	private int previousState;

	private boolean paused = false;

	/**
	 * Stays true until loadSettings reads a full record, and chooses the first-run path in loading
	 * steps 7 and 8.
	 */
	private boolean needsDefaults = true;

	public int frameDelta;

	private int language;

	/**
	 * The next runLoadingStep case to run. It goes up by one on each loading update.
	 */
	private int stepIndex;

	private int slideshowIndex;

	private int slideRow;

	private int slideFrame;

	private int dwellTimer;

	private int frameTimer;

	/**
	 * Focus sprite frames picked by renderScene for normal layers, text-box layers (mode 1) and
	 * the pause overlay. A negative value leaves the sprite unchanged.
	 */
	private int normalAnimFrame;

	private int focusAnimFrame;

	private int pressAnimFrame;

	public LevelManager mainScene = new LevelManager();

	public InputState menuState = new InputState();

	public BitmapFont dialogScript = null;

	public GlyphSet backgroundSheet = null;

	public static GlyphSet slideSheet = null;

	public GlyphSet activePhotoSheet = null;

	public GlyphSet loadedPhotoSheet = null;

	public DialogScreen dialog;

	public static Backdrop backdrop = null;

	public static Match3Game levelScreen;

	public int episode;

	/**
	 * Six counters. The last one is the total shown on its own line in buildHighScoreText, and a
	 * zero total blocks submission.
	 */
	public static int[] diamondCounts = new int[6];

	public static int[] rewardCounts = new int[6];

	public static int[] diamondHighScores = new int[3];

	public static RankSubmitter scoreSubmitter;

	public static String resultsServerUrl;

	/**
	 * Set by the first render in STATE_SCENE. After that renderBackdrop draws nothing.
	 */
	public boolean photoShown = false;

	public static int cursorY;

	public static int cursorX;

	public static String playerName = "";

	public static boolean[] episodeCompleted = new boolean[3];

	public static int firstIdleFrame;

	public static int secondIdleFrame;

	// Digit sequence that toggles the cheat mode when typed on the keypad.
	private static final String CHEAT_CODE = "82012522039";

	public static int firstIdleState = -1;

	public static int secondIdleState = -1;

	public static int firstIdlePause = 30;

	public static int secondIdlePause = 10;

	/**
	 * -1 means no lock. While either lock is set, executeCommand only lets through cursor moves
	 * and SLIDE_LABEL.
	 */
	public static int actionLockA = -1;

	public static int actionLockB = -1;

	public static int choiceIndex;

	public static int cellWidth;

	public static int rewardState;

	public static GameCore activeInstance;

	public static GlyphSet menuSheet;

	public static GlyphSet logoSheet;

	public static boolean cheatEnabled = false;

	private static int cheatIndex = 0;

	private static char lastKeyDigit;

	private static int cheatFlashTicks;

	private static int cheatBlinkTicks;

	private static int cheatTextWidth;

	private static boolean cheatBlink;

	public static boolean musicOn = true;

	public static int effectsLevel;

	public static boolean inBackdropMode;

	public static int screenWidth;

	public static boolean extraUnlocked;

	/**
	 * While true, update only handles close, previous and next keys, and renderScene draws the
	 * photo instead of the menu.
	 */
	public static boolean photoViewerActive;

	public static GlyphSet photoPreview;

	public static int photoIndex;

	public static boolean extrasAvailable;

	public static int photoCount;

	public long lastFrameTime;

	public static boolean scoreSubmittable;

	/**
	 * Runs once, from createInstance, after midlet has been set, since the constructor needs it
	 * for loading images and reading properties.
	 */
	private GameCore(int width) {
		screenWidth = width;
		// Fixed-point cell width scaled from a 240-pixel-wide reference screen.
		cellWidth = 50 * getScreenWidth() / 240 << 10;
		logoSheet = new GlyphSet(midlet, "/logo.sai", "/logo.sgs", getScreenWidth(), Device.getScreenHeight(), null, null, Device.isDoubleScale());
		resultsServerUrl = midlet.getAppProperty("Results-Server");
		String online = midlet.getAppProperty("ONLINE");
		// Online score submission is off when the ONLINE property is missing, empty, or starts
		// with N in any case, so a null URL later blocks scoreSubmittable.
		if (online == null || online.length() == 0
				|| online.toUpperCase().startsWith("N")) {
			resultsServerUrl = null;
		}
		Device.loadSounds(new String[]{"0.mid", "1.mp3", "2.mp3", "3.mp3", "4.mp3"}, new int[]{1, 2, 2, 2, 2});
	}

	public static int getScreenWidth() {return screenWidth;}

	public static int getGameState() {return gameState;}

	public static MIDlet getMidlet() {return midlet;}

	/**
	 * Entering STATE_SCENE starts looping sound 0, except when coming from loading or the name
	 * dialog.
	 */
	private void setState(int state) {
		previousState = gameState;
		gameState = state;
		if (gameState == STATE_SCENE && previousState != STATE_LOADING_GAME && previousState != STATE_DIALOG) {
			Device.playSound(0, true);
		}
	}

	private void restorePreviousState() {
		gameState = previousState;
	}

	public static void setCursor(int x, int y) {
		cursorX = x;
		cursorY = y;
		Device.requestRepaint();
	}

	/**
	 * Ticks the level and the text script at most once per 100 ms of wall-clock time, whatever the
	 * update rate. lastFrameTime is updated only when a tick happens.
	 */
	private void tickScene() {
		if (System.currentTimeMillis() - lastFrameTime >= 100L) {
			lastFrameTime = System.currentTimeMillis();
			if (gameState == STATE_FIELD) {
				levelScreen.tick();
				dialogScript.tick();
			} else if (dialogScript != null) {
				dialogScript.tick();
			}
			if (mainScene != null && mainScene.getSprite(0) != null) {
				Cutscene.updateTransition();
			}
		}
	}

	public final void update(int delta) {
		// In the photo viewer, key bit 128 closes the viewer and frees the photo, bit 4 shows the
		// previous photo and bit 8 the next. Every other key is ignored and no state logic runs.
		if (photoViewerActive) {
			if (Device.isKeyDown(128)) {
				photoViewerActive = false;
				photoPreview = null;
				Device.collectGarbage();
				return;
			}
			if (Device.isKeyDown(4)) {
				executeCommand(mainScene, LevelManager.makeArray(PREV_PHOTO, 0));
				return;
			}
			if (Device.isKeyDown(8)) {
				executeCommand(mainScene, LevelManager.makeArray(NEXT_PHOTO, 0));
			}
			return;
		}
		// Caps a long frame gap, for example after a resume, at 100 ms so timers and animations
		// don't jump.
		if (delta > 100) {
			delta = 100;
		}
		tickScene();
		frameDelta = delta;
		// Polls an active score submission. Status 1 or 2 opens layer 15, status 3 or 4 opens
		// layer 17, and any other status keeps the submitter for the next frame.
		if (scoreSubmitter != null) {
			if (scoreSubmitter.status != 1 && scoreSubmitter.status != 2) {
				if (scoreSubmitter.status == 3 || scoreSubmitter.status == 4) {
					mainScene.setCurrentLayer(17);
					runCommands(mainScene);
					scoreSubmitter = null;
				}
			} else {
				mainScene.setCurrentLayer(15);
				runCommands(mainScene);
				scoreSubmitter = null;
			}
		}
		if (!paused) {
			updateCheatCode(delta);
			switch (gameState) {
				case STATE_LOADING_SCREEN:
					startGame();
					return;
				case STATE_LOADING_GAME:
					runLoadingStep();
					return;
				case STATE_CUTSCENE:
					advanceSlideshow(delta);
					return;
				case STATE_SCENE:
					handleKeyInput(delta, mainScene);
					return;
				case STATE_FIELD:
					if (!levelScreen.processInput(delta)) {
						exitLevel();
						return;
					}
					break;
				case STATE_WAIT_KEY_RELEASE:
					if (InputState.isFinished()) {
						restorePreviousState();
						return;
					}
					break;
				// dialog.update returns true once the name dialog closes. If it is not finished,
				// the dialog was cancelled and the code returns to layer 13. If it is finished,
				// the name is saved, layer 16 opens and the scores are sent.
				case STATE_DIALOG:
					if (dialog.update(delta)) {
						if (!dialog.finished) {
							setState(STATE_SCENE);
							mainScene.setCurrentLayer(13);
							runCommands(mainScene);
							Cutscene.transitioning = false;
							// Puts the transition animation on the last frame of row 6 of the menu
							// sheet, which shows the layer without replaying the transition. The
							// same reset is used after leaving mode-1 layers.
							Cutscene.frameCounter = menuSheet.getFrameCount(6) - 1;
							return;
						}
						playerName = dialog.text;
						saveSettings();
						restorePreviousState();
						int[] cmd = LevelManager.makeArray(GO_TO_LAYER, 1);
						cmd[1] = 16;
						executeCommand(mainScene, cmd);
						runCommands(mainScene);
						Cutscene.transitioning = false;
						Cutscene.frameCounter = menuSheet.getFrameCount(6) - 1;
						executeCommand(mainScene, LevelManager.makeArray(SEND_SCORES, 0));
					}
					break;
				default:
					break;
			}
			return;
		}
		// While paused, the update goes to handleBack instead of the state switch, and the
		// cheat-code timers are not advanced.
		handleBack(delta);
	}

	public final void render(Graphics graphics) {
		if (!paused) {
			switch (gameState) {
				case STATE_LOADING_SCREEN:
				case STATE_LOADING_GAME:
					renderBackdrop(graphics);
					break;
				case STATE_CUTSCENE:
					renderPhotoViewer(graphics);
					break;
				case STATE_SCENE:
					if (!photoShown) {
						photoShown = true;
					}
					if (inBackdropMode) {
						backdrop.render(graphics);
						break;
					}
					renderScene(graphics, mainScene);
					break;
				case STATE_FIELD:
					levelScreen.render(graphics);
					break;
				case STATE_DIALOG:
					dialog.paint(graphics);
					break;
				default:
					break;
			}
		} else {
			switch (gameState) {
				case STATE_FIELD:
					levelScreen.render(graphics);
					renderScene(graphics, mainScene);
					break;
				default:
					break;
			}
		}
		if (cheatFlashTicks > 0) {
			renderHint(graphics);
		}
	}

	/**
	 * Only the first call stores the MIDlet and builds the instance. Later calls ignore their
	 * arguments and return the same object.
	 */
	public static GameCore createInstance(MIDlet mid, int width) {
		if (instance == null) {
			midlet = mid;
			instance = new GameCore(width);
			DrawUtil.seedRandom((int) System.currentTimeMillis());
			gameState = STATE_LOADING_SCREEN;
		}
		return instance;
	}

	public static GameCore getInstance() {return instance;}

	private static GameCore instance;

	/**
	 * Copies the template and replaces /a, /b and /v with the developer, publisher and version
	 * strings. Any other two-character pair starting with / is dropped, as is a final lone /. For
	 * example "x/qy" gives "xy".
	 */
	private String expandTemplate(String template) {
		String result = "";
		int length = template.length();
		for (int i = 0; i < length; ++i) {
			if (template.charAt(i) == '/') {
				if (i + 1 < length) {
					switch (template.charAt(i + 1)) {
						case 'a':
							result = new StringBuffer().append(result).append(developerName).toString();
							break;
						case 'b':
							result = new StringBuffer().append(result).append(publisherName).toString();
							break;
						case 'v':
							result = new StringBuffer().append(result).append(versionString).toString();
							break;
						default:
							break;
					}
					++i;
				}
			} else {
				result = new StringBuffer().append(result).append(template.charAt(i)).toString();
			}
		}
		return result;
	}

	public final void pause() {
		paused = true;
		if (levelScreen != null) {
			levelScreen.pause();
		}
	}

	/**
	 * Runs from STATE_LOADING_SCREEN on the first update and starts the step sequence at 0.
	 */
	private void startGame() {
		activeInstance = this;
		stepIndex = 0;
		setState(STATE_LOADING_GAME);
	}

	/**
	 * Each update in STATE_LOADING_GAME runs one step and then advances the backdrop progress.
	 * Some steps leave the state: step 0 enters the slideshow, and steps 8 to 10 may open a scene.
	 * A later restorePreviousState (SET_STATE with a negative operand, or SET_SOUND) returns to
	 * STATE_LOADING_GAME, and the next step then runs.
	 */
	private void runLoadingStep() {
		switch (stepIndex) {
			case 0:
				// setState(STATE_CUTSCENE) inside resetGame saves STATE_LOADING_GAME as the
				// previous state, so the slideshow's final restorePreviousState resumes loading at
				// step 1.
				resetGame();
				break;
			case 1:
				mainScene = new LevelManager();
				mainScene.load(midlet, "m.smi");
				break;
			case 2:
				mainScene.setCurrentLayer(0);
				runCommands(mainScene);
				if (backdrop != null) {
					if (DrawUtil.resourceExists("lg.sai")) {
						backdrop.logo = new GlyphSet(midlet, "lg.sai", "lg.sgs", getScreenWidth(),
								Device.getScreenHeight(), null, null, Device.isDoubleScale());
					}
					backdrop.stepCount = 5;
				}
				break;
			case 3: {
				if (DrawUtil.resourceExists("s.sai")) {
					slideSheet = new GlyphSet(midlet, "s.sai", "s.sgs", getScreenWidth(),
							Device.getScreenHeight(), null, null, Device.isDoubleScale());
				}
				// Counts photo1.sgs, photo2.sgs and so on until one is missing. If photo1 and
				// photo2 exist, photoCount becomes 2.
				int index = 1;
				do {
					if (DrawUtil.resourceExists(new StringBuffer().append("/photo").append(index).append(".sgs").toString())) {
						++index;
					} else {
						photoCount = index - 1;
						index = -1;
					}
				} while (index != -1);
				// Extras count as available only when the extras sheet has at least one frame in
				// row 1. When the sheet is missing, extrasAvailable is set to false.
				if (DrawUtil.resourceExists("/extras.sai")) {
					if (new GlyphSet(midlet, "/extras.sai", getScreenWidth(),
							Device.getScreenHeight(), null, Device.isDoubleScale()).getFrameCount(1) > 0) {
						extrasAvailable = true;
						break;
					}
					break;
				}
				extrasAvailable = false;
				break;
			}
			case 4:
				backgroundSheet = new GlyphSet(midlet, "f.sai", "f.sgs", getScreenWidth(),
						Device.getScreenHeight(), null, null, Device.isDoubleScale());
				// Loads the stored scores for both tables that SHOW_SCORE_TABLE and SEND_SCORES
				// later read.
				Match3Game.loadScores(0);
				Match3Game.loadScores(1);
				break;
			case 5:
				dialogScript = new BitmapFont(midlet, "m.sts");
				dialogScript.glyphs = backgroundSheet;
				mainScene.setGame(dialogScript);
				break;
			case 6:
				if (DrawUtil.resourceExists("m.sai")) {
					mainScene.setResources(menuSheet = new GlyphSet(midlet, "m.sai", "m.sgs",
							getScreenWidth(), Device.getScreenHeight(), null, null, Device.isDoubleScale()));
				}
				break;
			case 7: {
				// loadSettings clears needsDefaults on success. On failure, resetProgress sets the
				// default volume and vibration.
				loadSettings();
				if (needsDefaults) {
					resetProgress();
				}
				break;
			}
			case 8:
				// On first run, if there is more than one language, the scene opens on layer 6 and
				// loading waits there. With a single language, language 0 is loaded and loading
				// goes on. After a successful settings load, the saved language is used.
				if (needsDefaults) {
					if (dialogScript.nameCount() > 1) {
						backdrop.loading = false;
						setState(STATE_SCENE);
						mainScene.setCurrentLayer(6);
						runCommands(mainScene);
						Device.clearKeys();
					} else {
						language = 0;
						startDialog();
					}
				} else {
					startDialog();
				}
				// Depends on dialogScript, which step 5 created.
				refreshMenuFlags();
				break;
			// Layer 8 is shown only on devices with sound. Otherwise this step does nothing and
			// step 10 follows on the next update.
			case 9:
				if (Device.isSoundSupported()) {
					backdrop.loading = false;
					setState(STATE_SCENE);
					mainScene.setCurrentLayer(8);
					runCommands(mainScene);
					Device.clearKeys();
				}
				break;
			case 10:
				mainScene.setCurrentLayer(1);
				setState(STATE_SCENE);
				runCommands(mainScene);
				Device.clearKeys();
				break;
			// Reached only if loading resumes after step 10. It simply shows the current scene.
			default:
				setState(STATE_SCENE);
				break;
		}
		++stepIndex;
		if (backdrop != null) {
			backdrop.advance();
		}
		Device.requestRepaint();
	}

	/**
	 * Drawn only until the first scene render sets photoShown.
	 */
	private void renderBackdrop(Graphics graphics) {
		if (backdrop != null && !photoShown) {
			backdrop.render(graphics);
		}
	}

	/**
	 * delta is the frame time; the pressed keys come from Device.getKeys().
	 */
	private void handleKeyInput(int delta, LevelManager manager) {
		// The layer updates every frame, even when no key is pressed.
		manager.update(delta);
		if (Device.getKeys() == 1024) {
			Device.clearKeys();
		}
		// With no keys down, the menu is re-armed. Spacing-0 layers need this release before each
		// action, which gives one action per press.
		if (Device.getKeys() == 0) {
			ItemMenu.enable();
			return;
		}
		if (manager.currentLayer.spacing == 0 && !ItemMenu.isEnabled()) {
			return;
		}
		// Spacing 1 repeats held direction keys every frame, but keys 16, 64 and 128 act only on a
		// fresh press. Spacing 2 adds a hold delay: the first press acts at once, then nothing
		// until 400 ms of held time, then one action per frame.
		if (manager.currentLayer.spacing == 1) {
			if (!Device.isNewPress() && (Device.isKeyDown(16) || Device.isKeyDown(64) || Device.isKeyDown(128))) {
				return;
			}
		} else if (manager.currentLayer.spacing == 2) {
			if (!Device.isNewPress() && (Device.isKeyDown(16) || Device.isKeyDown(64) || Device.isKeyDown(128))) {
				return;
			}
			if (ItemMenu.isEnabled()) {
				ItemMenu.disable();
				ItemMenu.resetTicks();
			} else if (ItemMenu.getTicks() < 400) {
				ItemMenu.addTicks(delta);
				return;
			}
		}
		// Maps the pressed key bit to the layer's action slot.
		int action = -1;
		// Only a single-bit key mask gets a slot. Pressing keys together falls to default and
		// leaves action at -1.
		switch (Device.getKeys()) {
			case 0:
				return;
			case 1:
				action = 4;
				break;
			case 2:
				action = 5;
				break;
			case 4:
				action = 2;
				break;
			case 8:
				action = 3;
				break;
			case 16:
				action = 6;
				break;
			case 64:
				action = 0;
				break;
			case 128:
				action = 1;
				break;
			default:
				break;
		}
		if (manager.currentLayer.spacing == 0) {
			ItemMenu.disable();
		}
		// Runs every command in the layer's list for the chosen action slot, in order.
		if (manager.getLayerValue(action) > 0) {
			Vector vector = manager.getLayerItems(action);
			for (int index = 0; index < vector.size(); ++index) {
				executeCommand(manager, (int[]) vector.elementAt(index));
			}
		}
	}

	/**
	 * Slot 7, which no key maps to, holds a layer's on-enter commands. After those, the selected
	 * group's commands run through runDelayedCommands if the layer has groups.
	 */
	public final void runCommands(LevelManager manager) {
		if (manager.getEntryCount() > 0) {
			Vector vector = manager.getLayerFrames(7);
			for (int index = 0; index < vector.size(); ++index) {
				executeCommand(manager, (int[]) vector.elementAt(index));
			}
		}
		if (manager.currentLayer.groupCount() > 0) {
			runDelayedCommands(manager);
		}
	}

	public final void runDelayedCommands(LevelManager manager) {
		if (manager.getGroupEntryCount() > 0) {
			Vector vector = manager.getLayerPoints(7);
			for (int index = 0; index < vector.size(); ++index) {
				executeCommand(manager, (int[]) vector.elementAt(index));
			}
		}
	}

	/**
	 * For the photo viewer, the photo is centred vertically. With a 400-pixel image on a 320-pixel
	 * screen, y = -(400-320)/2 = -40.
	 */
	private void renderScene(Graphics graphics, LevelManager manager) {
		if (photoViewerActive) {
			if (photoPreview == null) {
				backdrop.render(graphics);
			} else {
				photoPreview.drawGlyph(graphics, 0, 0, 0, -(photoPreview.tileHeight(0, 0) - Device.getScreenHeight()) / 2, 0);
				drawNavArrows(graphics, -1, 2);
				// The glyph at bottom centre appears only when there is more than one photo to
				// page through.
				if (photoCount > 1) {
					slideSheet.drawGlyph(graphics, 10, 0, getScreenWidth() / 2, Device.getScreenHeight(), 0);
				}
			}
		} else if (manager != null && manager.currentLayer != null) {
			if (manager == mainScene) {
				// Chooses the focus frame set by SET_SPRITE_ANIMATIONS: the text-box frame for
				// mode-1 layers, the pause frame over a paused level, and the normal frame
				// otherwise.
				if (manager.currentLayer.mode == 1) {
					if (focusAnimFrame >= 0) {
						manager.setFocusSprite(focusAnimFrame);
					}
				} else if (paused && gameState == STATE_FIELD) {
					if (pressAnimFrame >= 0) {
						manager.setFocusSprite(pressAnimFrame);
					}
				} else if (normalAnimFrame >= 0) {
					manager.setFocusSprite(normalAnimFrame);
				}
			}
			manager.render(graphics);
			// hover and lastHit act as glyph rows for the left and right arrows. A negative value
			// hides that arrow.
			drawNavArrows(graphics, manager.currentLayer.hover, manager.currentLayer.lastHit);
		}
	}

	private void refreshMenuText() {
		mainScene.setText(expandTemplate(mainScene.game.getLine(17)), 10);
		mainScene.setText(buildVolumeLabel(), 11);
		mainScene.setText(buildVibrationLabel(), 12);
		String prefix = new StringBuffer().append(dialogScript.getLine(45)).append(": ").toString();
		String text;
		if (musicOn) {
			text = new StringBuffer().append(prefix).append(dialogScript.getLine(12)).toString();
		} else {
			text = new StringBuffer().append(prefix).append(dialogScript.getLine(11)).toString();
		}
		mainScene.setText(text, 13);
		if (effectsLevel > 5) {
			effectsLevel = 5;
		}
		String valuePrefix = new StringBuffer().append(dialogScript.getLine(9)).append(": ").toString();
		String valueText;
		if (effectsLevel >= 5) {
			effectsLevel = 5;
			valueText = new StringBuffer().append(valuePrefix).append(dialogScript.getLine(14)).toString();
		} else if (effectsLevel <= 0) {
			effectsLevel = 0;
			valueText = new StringBuffer().append(valuePrefix).append(dialogScript.getLine(11)).toString();
		} else {
			valueText = new StringBuffer().append(valuePrefix).append(effectsLevel).toString();
		}
		mainScene.setText(valueText, 14);
	}

	/**
	 * Sets flags 0 to 5, which GO_TO_LAYER_BY_FLAG tests to choose between two layers.
	 */
	private void refreshMenuFlags() {
		mainScene.setFlag(0, Device.isSoundSupported());
		mainScene.setFlag(1, Device.isVibrationSupported());
		mainScene.setFlag(3, Device.isVibrationSupported() || Device.isSoundSupported());
		mainScene.setFlag(2, dialogScript.nameCount() > 1);
		mainScene.setFlag(4, true);
		mainScene.setFlag(5, extraUnlocked);
	}

	/**
	 * cmd[0] is the opcode and the remaining entries are operands whose count depends on the
	 * opcode. While an action lock is held, only cursor movement (4, 5, 6, 7) and label slides
	 * (32) get through.
	 */
	public final void executeCommand(LevelManager manager, int[] cmd) {
		// All commands are dropped while waiting for keys to be released.
		if (gameState == STATE_WAIT_KEY_RELEASE) {
			return;
		}
		if (actionLockA == -1 && actionLockB == -1 || cmd[0] == ACTION_MOVE_CURSOR_DOWN || cmd[0] == ACTION_MOVE_CURSOR_UP || cmd[0] == 7 || cmd[0] == ACTION_MOVE_CURSOR_TO_ITEM
				|| cmd[0] == SLIDE_LABEL) {
			// While a mode-1 (text box) layer is animating, commands are dropped until the cutscene is
			// ready.
			if (manager.currentLayer.mode == 1 && !Cutscene.isIdle()) {
				return;
			}
			switch (cmd[0]) {
				case GO_TO_LAYER: {
					Device.clearKeys();
					boolean wasMenu = mainScene.currentLayer.mode == 1;
					// Layer 19 opens only when the last built score table allowed submission.
					if (cmd[1] == 19 && !scoreSubmittable) {
						return;
					}
					manager.setCurrentLayer(cmd[1]);
					runCommands(manager);
					// Leaving a mode-1 layer skips the transition animation by jumping to its last
					// frame.
					if (wasMenu) {
						Cutscene.transitioning = false;
						Cutscene.frameCounter = menuSheet.getFrameCount(6) - 1;
						return;
					}
					break;
				}
				case GO_TO_LAYER_BY_FLAG:
					Device.clearKeys();
					if (manager.getFlag(cmd[1])) {
						manager.setCurrentLayer(cmd[2]);
					} else {
						manager.setCurrentLayer(cmd[3]);
					}
					runCommands(manager);
					return;
				case RANDOM_COMMAND:
					runCommands(manager);
					return;
				case LOOP_COMMAND:
					runCommands(manager);
					return;
				case ACTION_MOVE_CURSOR_TO_ITEM:
					// cmd[1] is the group index to select. The new selection's commands run
					// straight away.
					manager.currentLayer.selected = cmd[1];
					runDelayedCommands(manager);
					return;
				case ACTION_MOVE_CURSOR_DOWN:
					if (manager.currentLayer.selectNext()) {
						runDelayedCommands(manager);
						return;
					}
					// If the selection could not move, the switch ends with no further action.
					break;
				case ACTION_MOVE_CURSOR_UP:
					if (manager.currentLayer.selectPrevious()) {
						runDelayedCommands(manager);
						return;
					}
					break;
				case 7:
					if (manager.currentLayer.stepBack()) {
						runDelayedCommands(manager);
						return;
					}
					break;
				// Rebuilds the current layer's groups as a list of script names, selects the
				// first, and does not run its commands yet.
				case ACTION_REBUILD_MENU_GROUPS:
					manager.applyTexts();
					manager.currentLayer.clearGroups();
					// Builds one menu entry per dialog line. Actions 6 and 0 on each entry set
					// that language (9), go to layer cmd[1] (opcode 20 instead when cmd[1] is
					// negative), then save settings (22).
					for (int index = 0; index < manager.game.nameCount(); ++index) {
						Command command;
						(command = new Command()).blocking = true;
						command.layerIndex = index;
						int[] cmd1 = LevelManager.makeArray(SET_LANGUAGE, 1);
						cmd1[1] = index;
						int[] cmd2;
						if (cmd[1] < 0) {
							cmd2 = LevelManager.makeArray(SET_STATE, 1);
						} else {
							cmd2 = LevelManager.makeArray(GO_TO_LAYER, 1);
						}
						cmd2[1] = cmd[1];
						int[] cmd3 = LevelManager.makeArray(ACTION_SAVE_SETTINGS, 0);
						command.add(6, cmd1);
						command.add(6, cmd2);
						command.add(6, cmd3);
						command.add(0, cmd1);
						command.add(0, cmd2);
						command.add(0, cmd3);
						manager.currentLayer.addGroup(command);
					}
					manager.currentLayer.selected = 0;
					return;
				case SET_LANGUAGE:
					language = cmd[1];
					startDialog();
					return;
				case 10:
					// Episodes after the first stay locked until the previous episode is
					// completed, unless the cheat is on. For example, episode 2 with
					// episodeCompleted[1] false goes to layer 22+2-1 = 23 instead of starting.
					if (episode > 0 && !episodeCompleted[episode - 1] && !cheatEnabled) {
						int[] cmd1 = LevelManager.makeArray(GO_TO_LAYER, 1);
						cmd1[1] = 22 + episode - 1;
						executeCommand(manager, cmd1);
						return;
					}
					manager.setCurrentLayer(1);
					startLevelAt(episode);
					return;
				case CONTINUE_LEVEL:
					startLevel(episode);
					return;
				case RESUME_LEVEL:
					resumeFromPause();
					return;
				case EXIT_LEVEL:
					exitLevel();
					return;
				case VOLUME_UP:
					Device.raiseVolume();
					manager.setText(buildVolumeLabel(), 11);
					return;
				case VOLUME_DOWN:
					Device.lowerVolume();
					manager.setText(buildVolumeLabel(), 11);
					return;
				// Flips vibration, updates its label, and vibrates once so the new setting can be
				// felt.
				case TOGGLE_VIBRATION:
					Device.setVibration(!Device.isVibrationOn());
					manager.setText(buildVibrationLabel(), 12);
					Device.vibrate();
					return;
				// Builds the camera, scrolls to cmd[1] (cmd[2] non-zero is passed as true) and
				// marks the layer as a mode-1 text box with spacing 1, so held keys scroll it.
				case SHOW_TEXT_BOX:
					if (manager == mainScene && focusAnimFrame >= 0) {
						manager.setFocusSprite(focusAnimFrame);
					}
					manager.createCamera();
					manager.moveCamera(cmd[1], cmd[2] != 0);
					manager.currentLayer.mode = 1;
					manager.currentLayer.spacing = 1;
					Cutscene.frameCounter = 0;
					return;
				case SCROLL_TEXT_UP:
					manager.camera.scrollUp(Cutscene.screenScale, frameDelta);
					return;
				case SCROLL_TEXT_DOWN:
					manager.camera.scrollDown(Cutscene.screenScale, frameDelta);
					return;
				// A negative operand goes back to the saved state. Otherwise it switches to the
				// given STATE_* value.
				case SET_STATE:
					if (cmd[1] < 0) {
						restorePreviousState();
						return;
					}
					setState(cmd[1]);
					return;
				case ACTION_LOAD_SETTINGS:
					{
						loadSettings();
						return;
					}
				case ACTION_SAVE_SETTINGS:
					saveSettings();
					return;
				// Operand 0 mutes volume and effects. Any other value restores the maximum volume
				// and effects level 5 if they were zero. Both then play sound 0 and return to the
				// saved state, which resumes loading when reached from loading step 9.
				case SET_SOUND:
					if (cmd[1] == 0) {
						Device.setVolume(0);
						effectsLevel = 0;
						refreshMenuText();
					} else {
						if (Device.getVolume() == 0) {
							Device.setVolume(Device.getMaxVolume());
						}
						if (effectsLevel == 0) {
							effectsLevel = 5;
							refreshMenuText();
						}
					}
					Device.playSound(0, true);
					manager.setText(buildVolumeLabel(), 11);
					restorePreviousState();
					return;
				case STOP_EXIT_LOOP:
					Device.running = false;
					return;
				case ACTION_WAIT_KEY_RELEASE:
					setState(STATE_WAIT_KEY_RELEASE);
					return;
				// Only the first backdrop is built. Operands 16 to 18 are not passed to setup.
				case START_BACKDROP:
					if (backdrop != null) {
						return;
					}
					backdrop = new Backdrop();
					backdrop.setup(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7], cmd[8], cmd[9], cmd[10], cmd[11], cmd[12], cmd[13], cmd[14], cmd[15], cmd[19], cmd[20], cmd[21], cmd[22], cmd[23], cmd[24], cmd[25], cmd[26], cmd[27], cmd[28], cmd[29], cmd[30], cmd[31], cmd[32]);
					return;
				case START_CUTSCENE:
					{
						// Only a cutscene with cmd[38] equal to 320, or 160 on double-scale
						// devices, is accepted. On double-scale devices cmd[5], cmd[7] and cmd[9]
						// to cmd[13] are doubled in place.
						if (!Device.isDoubleScale() && cmd[38] != 320) {
							return;
						}
						if (Device.isDoubleScale() && cmd[38] * 2 != 320) {
							return;
						}
						if (Device.isDoubleScale()) {
							cmd[5] *= 2;
							cmd[7] *= 2;
							cmd[9] *= 2;
							cmd[10] *= 2;
							cmd[11] *= 2;
							cmd[12] *= 2;
							cmd[13] *= 2;
						}
						Cutscene cutscene = new Cutscene();
						// Moves cmd[7] up by the screen's shortfall from 320. On a 240-pixel
						// screen, cmd[7] = 300 gives 300 - 80 = 220.
						int offset = cmd[7] - (320 - Device.getScreenHeight());
						cutscene.configure(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], offset, cmd[8], cmd[9], cmd[10], cmd[11], cmd[12], cmd[13], cmd[14], cmd[15], cmd[16], cmd[17], cmd[18], cmd[19], cmd[20], cmd[21], cmd[22], cmd[23], cmd[24], cmd[25], cmd[26], cmd[27], cmd[28], cmd[29], cmd[30], cmd[31], cmd[32]);
						mainScene.addSprite(cutscene, true, true);
						return;
					}
				case SET_FOCUS_SPRITE:
					mainScene.setFocusSprite(cmd[1]);
					return;
				case SET_SPRITE_ANIMATIONS:
					normalAnimFrame = cmd[1];
					focusAnimFrame = cmd[2];
					pressAnimFrame = cmd[3];
					return;
				// If a save exists for episode cmd[1], this opens the continue layer (20 for
				// episode 0, 12 otherwise). If not, it falls back to opcode 10 to start a new
				// game.
				case CHECK_LEVEL_GAMESAVE:
					{
						episode = cmd[1];
						if (Match3Game.saveExists(episode)) {
							if (episode == 0) {
								manager.setCurrentLayer(20);
							} else {
								manager.setCurrentLayer(12);
							}
							runCommands(manager);
							return;
						}
						executeCommand(manager, LevelManager.makeArray(10, 0));
						return;
					}
				// The first SLIDE_LABEL sets lock A to cmd[1] with its low bit flipped (3 becomes
				// 2, 2 becomes 3) and resets the choice. If a lock is already held, only
				// rewardState changes.
				case SLIDE_LABEL:
					if (actionLockA == -1 && actionLockB == -1) {
						actionLockA = cmd[1] ^ 1;
						choiceIndex = 0;
						rewardState = 1;
						return;
					}
					rewardState = 5;
					return;
				case SHOW_SCORE_TABLE:
					// The text also updates scoreSubmittable as a side effect.
					manager.setText(buildHighScoreText(cmd[1]), 32);
					return;
				case SEND_SCORES:
					{
						// Selection 0 of layer 3 sends the six counters as slot 0. Any other
						// selection sends the three high scores as slot 1. The entered name is
						// taken from dialog.text.
						int slot;
						String[] labels;
						if ((slot = mainScene.getLayer(3).selected) == 0) {
							labels = new String[diamondCounts.length];
							for (int index = 0; index < diamondCounts.length; ++index) {
								labels[index] = Integer.toString(diamondCounts[index]);
							}
						} else {
							slot = 1;
							labels = new String[diamondHighScores.length];
							for (int index = 0; index < diamondHighScores.length; ++index) {
								labels[index] = Integer.toString(diamondHighScores[index]);
							}
						}
						scoreSubmitter = new RankSubmitter(resultsServerUrl, new StringBuffer().append("DiamondBitch").append(slot).toString(), dialog.text, labels);
						return;
					}
				case OPEN_NAME_DIALOG:
					if (scoreSubmittable) {
						setState(STATE_DIALOG);
						return;
					}
					break;
				// Stores a GO_TO_LAYER command and restarts the transition, so the layer change is
				// held in Cutscene.pendingData rather than done here.
				case TRANSITION_TO_LAYER:
					Cutscene.pendingData = LevelManager.makeArray(GO_TO_LAYER, 1);
					Cutscene.pendingData[1] = cmd[1];
					Cutscene.transitioning = true;
					Cutscene.frameCounter = 0;
					return;
				case TRANSITION_TO_COMMAND:
					// Copies the operands without the opcode, so the stored array is itself a full
					// command.
					Cutscene.pendingData = new int[cmd.length - 1];
					for (int index = 0; index < Cutscene.pendingData.length; ++index) {
						Cutscene.pendingData[index] = cmd[index + 1];
					}
					Cutscene.transitioning = true;
					Cutscene.frameCounter = 0;
					return;
				case SHOW_SEND_LABEL:
					{
						ItemMenu item = mainScene.getLayer(13);
						if (scoreSubmittable) {
							item.hover = 4;
							break;
						}
						item.hover = -1;
						return;
					}
				case TOGGLE_MUSIC:
					{
						musicOn = !musicOn;
						String prefix = new StringBuffer().append(dialogScript.getLine(45)).append(": ").toString();
						String text;
						if (musicOn) {
							text = new StringBuffer().append(prefix).append(dialogScript.getLine(12)).toString();
						} else {
							text = new StringBuffer().append(prefix).append(dialogScript.getLine(11)).toString();
						}
						manager.setText(text, 13);
						return;
					}
				// Clears both score tables in memory and deletes their two stored records.
				case RESET_HIGHSCORES:
					for (int index = 0; index < diamondCounts.length; ++index) {
						diamondCounts[index] = 0;
					}
					for (int index = 0; index < diamondHighScores.length; ++index) {
						diamondHighScores[index] = 0;
					}
					Device.deleteRecord("DiamentyHS0");
					Device.deleteRecord("DiamentyHS1");
					return;
				case INCREASE_EFFECTS:
					{
						effectsLevel++;
						if (effectsLevel > 5) {
							effectsLevel = 5;
						}
						String prefix = new StringBuffer().append(dialogScript.getLine(9)).append(": ").toString();
						String text;
						if (effectsLevel >= 5) {
							text = new StringBuffer().append(prefix).append(dialogScript.getLine(14)).toString();
						} else {
							text = new StringBuffer().append(prefix).append(effectsLevel).toString();
						}
						manager.setText(text, 14);
						saveSettings();
						return;
					}
				case DECREASE_EFFECTS:
					{
						effectsLevel--;
						if (effectsLevel < 0) {
							effectsLevel = 0;
						}
						String prefix = new StringBuffer().append(dialogScript.getLine(9)).append(": ").toString();
						String text;
						if (effectsLevel <= 0) {
							text = new StringBuffer().append(prefix).append(dialogScript.getLine(11)).toString();
						} else {
							text = new StringBuffer().append(prefix).append(effectsLevel).toString();
						}
						manager.setText(text, 14);
						saveSettings();
						return;
					}
				// Loads the photo for photoIndex. Backdrop loading is set during the load with one
				// progress step, then cleared.
				case SHOW_PHOTO:
					{
						photoViewerActive = true;
						backdrop.stepCount = 1;
						backdrop.reset();
						backdrop.loading = true;
						String prefix = new StringBuffer().append("/photo").append(photoIndex + 1).toString();
						photoPreview = null;
						photoPreview = new GlyphSet(midlet, new StringBuffer().append(prefix).append(".sai").toString(), new StringBuffer().append(prefix).append(".sgs").toString(), getScreenWidth(), Device.getScreenHeight(), null, null, Device.isDoubleScale());
						backdrop.loading = false;
						Device.clearKeys();
						return;
					}
				case PREV_PHOTO:
				case NEXT_PHOTO:
					// A single photo cannot be paged. Otherwise the index wraps: with three
					// photos, previous from 0 goes to 2 and next from 2 goes to 0.
					if (photoCount == 1) {
						return;
					}
					if (cmd[0] == PREV_PHOTO) {
						if (--photoIndex < 0) {
							photoIndex = photoCount - 1;
						}
					} else if (++photoIndex >= photoCount) {
						photoIndex = 0;
					}
					photoViewerActive = true;
					backdrop.stepCount = 1;
					backdrop.reset();
					backdrop.loading = true;
					String prefix = new StringBuffer().append("/photo").append(photoIndex + 1).toString();
					// Drops the old photo and collects garbage before loading the next one, so two
					// full-screen images are not held at once.
					photoPreview = null;
					Device.collectGarbage();
					photoPreview = new GlyphSet(midlet, new StringBuffer().append(prefix).append(".sai").toString(), new StringBuffer().append(prefix).append(".sgs").toString(), getScreenWidth(), Device.getScreenHeight(), null, null, Device.isDoubleScale());
					backdrop.loading = false;
					Device.clearKeys();
					break;
				default:
					break;
			}
		}
	}

	private String buildHighScoreText(int mode) {
		StringBuffer buffer = new StringBuffer();
		if (mode == 0) {
			int[] counts = diamondCounts;
			for (int i = 0; i < counts.length - 1; ++i) {
				buffer.append(dialogScript.getLine(32 + i));
				buffer.append(counts[i]);
				buffer.append('\n');
			}
			buffer.append('\n');
			buffer.append(dialogScript.getLine(37));
			buffer.append(counts[counts.length - 1]);
			if (counts[counts.length - 1] == 0 || resultsServerUrl == null || resultsServerUrl.length() == 0) {
				scoreSubmittable = false;
			} else {
				scoreSubmittable = true;
			}
		} else {
			int[] scores = diamondHighScores;
			scoreSubmittable = false;
			for (int i = 0; i < 3; ++i) {
				if (scores[i] != 0) {
					scoreSubmittable = true;
				}
				buffer.append(new StringBuffer().append(dialogScript.getLine(26 + i)).append("\n").toString());
				if (i < 2) {
					buffer.append(dialogScript.getLine(46));
				} else {
					buffer.append(dialogScript.getLine(47));
				}
				buffer.append(scores[i]);
				if (i < 2) {
					buffer.append("\n\n");
				}
			}
			if (resultsServerUrl == null || resultsServerUrl.length() == 0) {
				scoreSubmittable = false;
			}
		}
		return buffer.toString();
	}

	private String buildVibrationLabel() {
		return new StringBuffer().append(mainScene.game.getLine(10)).append(": ").append(Device.isVibrationOn() ? mainScene.game.getLine(12) : mainScene.game.getLine(11)).toString();
	}

	private String buildVolumeLabel() {
		String label = mainScene.game.getLine(50);
		String labelText = new StringBuffer().append(label).append(": ").toString();
		String text;
		if (Device.getVolume() <= Device.getMinVolume()) {
			text = new StringBuffer().append(labelText).append(mainScene.game.getLine(11)).toString();
		} else if (Device.getVolume() >= Device.getMaxVolume()) {
			text = new StringBuffer().append(labelText).append(mainScene.game.getLine(Device.isMaxLabelShown() ? 14 : 12)).toString();
		} else {
			// Shows the volume as a step number. With a maximum of 100 and 5 steps, a volume of 60
			// shows as 60 / 20 = 3.
			text = new StringBuffer().append(labelText).append(Device.getVolume() / (Device.getMaxVolume() / Device.getVolumeSteps())).toString();
		}
		return text;
	}

	/**
	 * Sets volume to the step just above the middle. With a maximum of 100 and 5 steps it is 20 *
	 * (2 + 1) = 60. Vibration is switched on.
	 */
	private static void resetProgress() {
		Device.setVolume(Device.getMaxVolume() / Device.getVolumeSteps() * (Device.getVolumeSteps() / 2 + 1));
		Device.setVibration(true);
	}

	/**
	 * The fields must be read in the same order and with the same types as saveSettings writes
	 * them. Any failure, including a null stream throwing on the first read, sets needsDefaults
	 * and returns false. Fields read before the failure keep their new values.
	 */
	private boolean loadSettings() {
		DataInputStream stream = Device.openRecord("Settings");
		try {
			Device.setVolume(stream.readByte());
			Device.setVibration(stream.readBoolean());
			language = stream.readByte();
			playerName = stream.readUTF();
			if (dialog != null) {
				dialog.setText(playerName);
			}
			for (int index = 0; index < episodeCompleted.length; ++index) {
				episodeCompleted[index] = stream.readBoolean();
			}
			musicOn = stream.readBoolean();
			effectsLevel = stream.readInt();
			extraUnlocked = stream.readBoolean();
			needsDefaults = false;
		} catch (Exception ex) {
			needsDefaults = true;
			return false;
		} finally {
			if (stream != null) {
				try {
					Device.closeRecord();
					stream.close();
				} catch (Exception ex) {
				}
			}
		}
		return true;
	}

	/**
	 * Volume and language are stored as single bytes. The name comes from dialog.text, so a dialog
	 * must exist, and any write error is ignored.
	 */
	public final void saveSettings() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(stream);
		try {
			dataStream.writeByte(Device.getVolume());
			dataStream.writeBoolean(Device.isVibrationOn());
			dataStream.writeByte(language);
			dataStream.writeUTF(dialog.text);
			for (int index = 0; index < episodeCompleted.length; ++index) {
				dataStream.writeBoolean(episodeCompleted[index]);
			}
			dataStream.writeBoolean(musicOn);
			dataStream.writeInt(effectsLevel);
			dataStream.writeBoolean(extraUnlocked);
			Device.writeRecord("Settings", stream);
		} catch (Exception ex) {
		} finally {
			try {
				dataStream.close();
			} catch (Exception ex) {
			}
		}
	}

	private void startDialog() {
		dialogScript.loadLines(midlet, "m.sts", language);
		refreshMenuText();
		dialog = new DialogScreen("", dialogScript, 6);
		dialog.setText(playerName);
		if (photoCount > 0) {
			dialogScript.setLine(55, new StringBuffer().append(dialogScript.getLine(55)).append("\n\n").append(dialogScript.getLine(62)).toString());
		}
	}

	/**
	 * Continues a saved level. startLevelAt, below, builds a new game instead. Both stop sounds,
	 * size the loading backdrop from ImageBank.totalSteps, build the level and switch to
	 * STATE_FIELD.
	 */
	private void startLevel(int level) {
		Device.stopSounds();
		ImageBank.getInstance().reset();
		ImageBank.initTotalSteps();
		backdrop.stepCount = ImageBank.totalSteps;
		backdrop.reset();
		backdrop.loading = true;
		levelScreen = null;
		Device.collectGarbage();
		levelScreen = new Match3Game(midlet, backgroundSheet, language, getScreenWidth(), Device.getScreenHeight());
		levelScreen.restoreSave(level);
		mainScene.setCurrentLayer(1);
		runCommands(mainScene);
		levelScreen.resume();
		setState(STATE_FIELD);
		Device.clearKeys();
	}

	private void startLevelAt(int level) {
		Device.stopSounds();
		ImageBank.getInstance().reset();
		ImageBank.initTotalSteps();
		backdrop.stepCount = ImageBank.totalSteps;
		backdrop.reset();
		backdrop.loading = true;
		levelScreen = null;
		levelScreen = new Match3Game(midlet, backgroundSheet, language, getScreenWidth(), Device.getScreenHeight());
		levelScreen.newGame(level);
		mainScene.setCurrentLayer(1);
		runCommands(mainScene);
		setState(STATE_FIELD);
		Device.clearKeys();
	}

	private void resumeFromPause() {
		unpause();
	}

	/**
	 * Drops the level, clears any pause and returns to the menu scene.
	 */
	public final void exitLevel() {
		levelScreen = null;
		unpause();
		setState(STATE_SCENE);
		Device.clearKeys();
	}

	/**
	 * While paused, the pause menu in a level takes keys through mainScene. The name dialog
	 * unpauses on any key, and all other states unpause at once.
	 */
	private void handleBack(int delta) {
		switch (gameState) {
			case STATE_LOADING_SCREEN:
			case STATE_LOADING_GAME:
			case STATE_CUTSCENE:
			case STATE_SCENE:
			case STATE_WAIT_KEY_RELEASE:
				unpause();
				return;
			case STATE_FIELD:
				handleKeyInput(delta, mainScene);
				return;
			default:
				if (Device.getKeys() != 0) {
					unpause();
				}
		}
	}

	public final void unpause() {
		Device.clearKeys();
		paused = false;
	}

	/**
	 * Starts the intro slideshow from sheet ss0. Both sheet references are null, so the first
	 * advanceSlideshow call loads the sheet.
	 */
	private void resetGame() {
		slideshowIndex = 0;
		slideRow = 0;
		slideFrame = 0;
		frameTimer = 0;
		dwellTimer = 0;
		activePhotoSheet = null;
		loadedPhotoSheet = null;
		setState(STATE_CUTSCENE);
	}

	/**
	 * Plays each row's frames, moving on when the timer passes 100 ms. A row ends once its last
	 * frame shows and at least 2000 ms have passed. Rows then advance, and after the last row the
	 * next ssN sheet loads. When ssN.sai or ssN.sgs is missing, the slideshow frees its sheets and
	 * returns to the saved state.
	 */
	private void advanceSlideshow(int delta) {
		if (activePhotoSheet != null && (dwellTimer < 2000 || slideFrame < activePhotoSheet.getFrameCount(slideRow) - 1)) {
			dwellTimer += delta;
			if (slideFrame < activePhotoSheet.getFrameCount(slideRow) - 1) {
				if (frameTimer > 100) {
					frameTimer = 0;
					slideFrame = activePhotoSheet.nextFrame(slideRow, slideFrame, 1);
					return;
				}
				frameTimer += delta;
			}
		} else {
			dwellTimer = 0;
			slideFrame = 0;
			frameTimer = 0;
			if (activePhotoSheet != null && slideRow < activePhotoSheet.getRowCount() - 1) {
				++slideRow;
				return;
			}
			slideRow = 0;
			String name = new StringBuffer().append("ss").append(slideshowIndex).toString();
			++slideshowIndex;
			if (!DrawUtil.resourceExists(new StringBuffer().append(name).append(".sai").toString()) || !DrawUtil.resourceExists(new StringBuffer().append(name).append(".sgs").toString())) {
				loadedPhotoSheet = null;
				activePhotoSheet = null;
				Device.collectGarbage();
				restorePreviousState();
				return;
			}
			loadedPhotoSheet = new GlyphSet(midlet, new StringBuffer().append(name).append(".sai").toString(), new StringBuffer().append(name).append(".sgs").toString(), getScreenWidth(), Device.getScreenHeight(), null, null, Device.isDoubleScale());
			activePhotoSheet = loadedPhotoSheet;
		}
	}

	/**
	 * Draws the current slideshow frame centred on a white screen, and draws nothing before the
	 * first sheet loads.
	 */
	private void renderPhotoViewer(Graphics graphics) {
		if (activePhotoSheet != null) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, getScreenWidth(), Device.getScreenHeight());
			activePhotoSheet.drawGlyph(graphics, slideRow, slideFrame, getScreenWidth() >> 1, Device.getScreenHeight() >> 1, 0);
		}
	}

	/**
	 * Draws the arrow glyphs at the bottom-left and bottom-right corners.
	 */
	public static void drawNavArrows(Graphics graphics, int leftFrame, int rightFrame) {
		if (slideSheet == null) {
			return;
		}
		if (leftFrame >= 0) {
			slideSheet.drawGlyph(graphics, leftFrame, 0, 0, Device.getScreenHeight(), 0);
		}
		if (rightFrame >= 0) {
			slideSheet.drawGlyph(graphics, rightFrame, 0, getScreenWidth(), Device.getScreenHeight(), 0);
		}
	}

	private void renderHint(Graphics graphics) {
		if (dialogScript != null && cheatBlink) {
			cheatTextWidth = dialogScript.lineWidth(cheatEnabled ? 24 : 25);
			graphics.setColor(0);
			graphics.fillRect((getScreenWidth() - cheatTextWidth >> 1) - 1, (Device.getScreenHeight() - dialogScript.glyphs.lineHeight >> 1) - 1, cheatTextWidth + 2, dialogScript.glyphs.lineHeight + 1);
			dialogScript.drawLine(graphics, cheatEnabled ? 24 : 25, getScreenWidth() >> 1, Device.getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * The notice lasts 2000 ms and its visibility flips every 100 ms.
	 */
	private static void updateCheatCode(int ticks) {
		if (cheatFlashTicks > 0) {
			cheatFlashTicks -= ticks;
			cheatBlinkTicks -= ticks;
			if (cheatBlinkTicks <= 0) {
				cheatBlinkTicks = 100;
				cheatBlink = !cheatBlink;
			}
			if (cheatFlashTicks <= 0) {
				cheatBlink = false;
			}
		}
		// Key codes mapped at indices 6 to 14 give the digits 1 to 9, and index 15 gives 0. Any
		// other key gives no digit.
		if (Device.isNewPress() && Device.getKeys() != 0) {
			if (Device.getLastKeyCode() == Device.getMappedKeyCode(15)) {
				lastKeyDigit = '0';
			} else if (Device.getLastKeyCode() == Device.getMappedKeyCode(6)) {
				lastKeyDigit = '1';
			} else if (Device.getLastKeyCode() == Device.getMappedKeyCode(7)) {
				lastKeyDigit = '2';
			} else if (Device.getLastKeyCode() == Device.getMappedKeyCode(8)) {
				lastKeyDigit = '3';
			} else if (Device.getLastKeyCode() == Device.getMappedKeyCode(9)) {
				lastKeyDigit = '4';
			} else if (Device.getLastKeyCode() == Device.getMappedKeyCode(10)) {
				lastKeyDigit = '5';
			} else if (Device.getLastKeyCode() == Device.getMappedKeyCode(11)) {
				lastKeyDigit = '6';
			} else if (Device.getLastKeyCode() == Device.getMappedKeyCode(12)) {
				lastKeyDigit = '7';
			} else if (Device.getLastKeyCode() == Device.getMappedKeyCode(13)) {
				lastKeyDigit = '8';
			} else if (Device.getLastKeyCode() == Device.getMappedKeyCode(14)) {
				lastKeyDigit = '9';
			} else {
				lastKeyDigit = 0;
			}
			// A matching digit advances the position. A wrong digit resets it to 0 without being
			// tested as a new first digit. A full match toggles the cheat and starts the notice,
			// then resets the position.
			if (lastKeyDigit != 0 && lastKeyDigit == CHEAT_CODE.charAt(cheatIndex)) {
				++cheatIndex;
				if (cheatIndex != CHEAT_CODE.length()) {
					return;
				}
				cheatEnabled = !cheatEnabled;
				cheatFlashTicks = 2000;
				cheatBlinkTicks = 100;
				cheatBlink = true;
			}
			cheatIndex = 0;
		}
	}

}
