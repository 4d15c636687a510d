import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the screen list, the sprite list, the shared font and glyph set, and the text and flag
 * tables that the loaded screens index by item id.
 */
public final class LevelManager {

    public BitmapFont game;      // czcionka
    public GlyphSet resources;        // zasoby obrazkow
    private Vector layers;           // wszystkie ekrany
    public ItemMenu currentLayer;      // aktualne Menu
    /**
     * Wszytkie bloki tekstow istniejące w grze
     */
    public String[] texts;

    /**
     * Wszystkie robocze flagi (zmienne typu tak/nie) wystepujace w grze
     */
    public boolean[] flags;
    /**
     * Kamera z tekstem
     */
    public TextScroller camera = null;
    /**
     * wszystkie duszki
     */
    private Vector sprites;
    public Cutscene focusSprite = null;  // sprite na ktory wystawiany jest focus

    public LevelManager() {
        layers = new Vector();
        sprites = new Vector();
    }

    // ----- zmienne statyczne/globalne aplikacji ------
    public static int frameBudget;
    public static boolean throttled;
    public static long lastTickTime;
    // -------------------------------------------------

    // ---------------------------------------------------------------------------
    // Throttle: frameBudget rosnie do 4 << 10, potem maleje do 0 i tak w kolko
    // ---------------------------------------------------------------------------
    public static void throttle(int dt) {
        // Converts elapsed ms into a 10-bit fixed-point share of a 100 ms unit; dt = 50 gives 512,
        // half a unit.
        int costPerFrame = (1024 * dt) / (100);

        // A negative budget can only come from outside; it restarts the cycle in the filling
        // phase.
        if (frameBudget < 0) {
            frameBudget = 0;
            throttled = false;
        }

        if (!throttled) {
            frameBudget += costPerFrame;
            // Filling stops once the budget reaches 4 whole units (4096); with dt = 50 that takes
            // eight calls.
            if ((frameBudget >> 10) >= 4) {
                throttled = true;
                return;
            }
        } else {
            // Draining uses the same rate, so the filling and draining halves last equally long.
            frameBudget -= costPerFrame;
            if (frameBudget <= 0) {
                throttled = false;
            }
        }
    }

    // ---------------------------------------------------------------------------
    // update: przewijanie wybranej pozycji menu i liczniki animacji
    // ---------------------------------------------------------------------------
    public final void update(int dt) {
        throttle(dt);

        if (GameCore.actionLockA != -1 || GameCore.actionLockB != -1) {
            // Step is in 1/1024 pixel units: one cell width per 100 ms, multiplied by rewardState
            // when it is above 1.
            int step = (GameCore.cellWidth * dt) / (100);
            if (GameCore.rewardState > 1) step *= GameCore.rewardState;
            Command item;
            int textW;
            // Width of the selected item's label, either from the text table or from the font's
            // name list, depending on hasCounter.
            int idx = (item = currentLayer.groupAt(currentLayer.selected)).layerIndex;
            if (item.blocking)
                textW = currentLayer.host.game.textWidth(currentLayer.host.getText(idx));
            else
                textW = currentLayer.host.game.lineWidth(idx);

            // Only one of the four branches runs per call; lock A set means scrolling out, lock B
            // set means scrolling back in.
            if (GameCore.actionLockA == 0) {
                // Scroll item off to the left until fully hidden
                GameCore.choiceIndex -= step;
                // The label is off screen once its centre is half a screen plus half its width
                // left of centre, e.g. 120 + 30 = 150 px on a 240 px screen with a 60 px label.
                if ((GameCore.choiceIndex >> 10) <= -(GameCore.getScreenWidth() / 2 + textW / 2)) {
                    // Event 5 is run while the label is hidden, so the change it causes is not
                    // seen mid-scroll.
                    int[] event = makeArray(5, 0);
                    GameCore.activeInstance.executeCommand(currentLayer.host, event);
                    GameCore.activeInstance.runDelayedCommands(currentLayer.host);
                    GameCore.actionLockA = -1;
                    // Lock B = 0 makes the following calls slide the new label back in.
                    GameCore.actionLockB = 0;
                    // The width is measured again because the command may have changed the
                    // selected item's text.
                    if (item.blocking)
                        textW = currentLayer.host.game.textWidth(currentLayer.host.getText(idx));
                    else
                        textW = currentLayer.host.game.lineWidth(idx);
                    // The new label starts fully off screen on the right and moves left toward
                    // centre.
                    GameCore.choiceIndex = (((GameCore.getScreenWidth() / 2) + (textW / 2)) << 10);
                }
            } else if (GameCore.actionLockB == 1) {
                // Scroll item back to center after scrolling right
                GameCore.choiceIndex += step;
                // Clamped to exactly 0 so the label settles centred and does not overshoot.
                if (GameCore.choiceIndex >= 0) {
                    GameCore.choiceIndex = 0;
                    GameCore.actionLockA = -1;
                    GameCore.actionLockB = -1;
                    GameCore.getInstance().mainScene.currentLayer.resetScroll();
                }
            } else if (GameCore.actionLockA == 1) {
                // Scroll item off to the right until fully hidden
                GameCore.choiceIndex += step;
                if ((GameCore.choiceIndex >> 10) >= ((GameCore.getScreenWidth() / 2) + (textW / 2))) {
                    // Event 6 is the counterpart of event 5 for the rightward scroll.
                    int[] event = makeArray(6, 0);
                    GameCore.activeInstance.executeCommand(currentLayer.host, event);
                    GameCore.activeInstance.runDelayedCommands(currentLayer.host);
                    GameCore.actionLockA = -1;
                    GameCore.actionLockB = 1;
                    if (item.blocking)
                        textW = currentLayer.host.game.textWidth(currentLayer.host.getText(idx));
                    else
                        textW = currentLayer.host.game.lineWidth(idx);
                    // The new label starts fully off screen on the left, mirroring the leftward
                    // case.
                    GameCore.choiceIndex = -((((GameCore.getScreenWidth() / 2) + (textW / 2))) << 10);
                }
            } else if (GameCore.actionLockB == 0) {
                // Scroll item back to center after scrolling left
                GameCore.choiceIndex -= step;
                if (GameCore.choiceIndex <= 0) {
                    GameCore.choiceIndex = 0;
                    GameCore.actionLockA = -1;
                    GameCore.actionLockB = -1;
                    GameCore.getInstance().mainScene.currentLayer.resetScroll();
                }
            }
        }

        // Update idle animation timers every 100 ms of system time.
        if (System.currentTimeMillis() - lastTickTime >= 100) {
            // Uses wall-clock time, not dt, so the idle timers tick every 100 ms whatever the
            // frame rate.
            lastTickTime = System.currentTimeMillis();
            updateTimers();
        }
    }

    // ---------------------------------------------------------------------------
    // updateTimers: advances two idle animations; when one finishes, a random
    // countdown runs until it starts again.
    // ---------------------------------------------------------------------------
    private void updateTimers() {
        // Frames are taken from the current screen host's glyph set, not from this manager's own
        // field.
        GlyphSet sheet = currentLayer.host.resources;

        // First animation timer
        if (GameCore.firstIdleState != -1) {
            // The timer advances through the frames of entry 4; a return of 0 ends one pass of the
            // animation.
            GameCore.firstIdleFrame = sheet.nextFrame(4, GameCore.firstIdleFrame, 0);
            if (GameCore.firstIdleFrame == 0) {
                GameCore.firstIdleState = -1;
                // The pause before the next pass is a random count of 100 ms ticks.
                GameCore.firstIdlePause = DrawUtil.randomInt(30, 10);
            }
        } else {
            // Counts down the pause; the animation restarts when it reaches zero.
            if (--GameCore.firstIdlePause <= 0) {
                GameCore.firstIdleState = 1;
            }
        }

        // Second animation timer
        if (GameCore.secondIdleState != -1) {
            // The second timer runs independently of the first, with its own random pause.
            GameCore.secondIdleFrame = sheet.nextFrame(4, GameCore.secondIdleFrame, 0);
            if (GameCore.secondIdleFrame == 0) {
                GameCore.secondIdleState = -1;
                GameCore.secondIdlePause = DrawUtil.randomInt(30, 10);
            }
        } else {
            if (--GameCore.secondIdlePause <= 0) {
                GameCore.secondIdleState = 1;
            }
        }
    }

    // ---------------------------------------------------------------------------
    // render: rysuje aktualny ekran
    public final void render(Graphics g) {
        if (currentLayer != null)
            currentLayer.paint(g);
    }

    // ---------------------------------------------------------------------------
    // dodaje ekran i zwraca liczbe ekranow
    private int addLayer(ItemMenu layer) {
        layers.addElement(layer);
        // Each screen is given a back reference so it can reach the font, texts and flags.
        layer.host = this;
        return layers.size();
    }

    // ---------------------------------------------------------------------------
    public final ItemMenu getLayer(int index) {
        // Indices past the end give null; a negative index is not checked here and goes straight
        // to the Vector.
        if (index < layers.size())
            return (ItemMenu) layers.elementAt(index);
        else
            return null;
    }

    // ---------------------------------------------------------------------------
    // ustawia nowy ekran
    public final void setCurrentLayer(int index) {
        // Throws for an index out of range; the new screen's selection is always reset.
        currentLayer = (ItemMenu) layers.elementAt(index);
        currentLayer.resetSelection();

    }


    // ---------------------------------------------------------------------------
    // pobiera czcionkę z zewnątrz, a potem wsadza ją dla wszytskich duszkow
    public final void setGame(BitmapFont font) {
        // The font is pushed to already registered sprites; sprites added later get it through
        // addSprite.
        game = font;
        for (int i = 0; i < sprites.size(); i++) {
            Cutscene item = (Cutscene) sprites.elementAt(i);
            item.parent = font;
        }
    }

    // ---------------------------------------------------------------------------
    // pobiera zasoby z zewnątrz a potem wsadza je dla wszytskich duszkow
    public final void setResources(GlyphSet spr) {
        resources = spr;
        for (int i = 0; i < sprites.size(); i++) {
            Cutscene item = (Cutscene) sprites.elementAt(i);
            item.sprite = spr;
        }
    }

    // ---------------------------------------------------------------------------
    // zwraca items z aktualnego ekranu
    public final Vector getLayerItems(int index) {
        if (currentLayer != null)
            return currentLayer.collectItems(index);
        else
            return null;
    }

    // ---------------------------------------------------------------------------
    // zwraca elementy bazowe z aktualnego ekranu
    public final Vector getLayerFrames(int index) {
        if (currentLayer != null)
            return currentLayer.collectBase(index);
        else
            return null;
    }

    // ---------------------------------------------------------------------------
    // zwraca grupy z aktualnego ekranu
    public final Vector getLayerPoints(int index) {
        if (currentLayer != null)
            return currentLayer.collectGroup(index);
        else
            return null;
    }

    // ---------------------------------------------------------------------------
    // zwraca ilosc elementow dla danego indeksu
    public final int getLayerValue(int index) {
        // A negative index or no current screen gives 0 rather than an exception.
        if (currentLayer != null && index >= 0)
            return currentLayer.countItems(index);
        else
            return 0;
    }


    // ---------------------------------------------------------------------------
    // zwraca liczbe akcji wejscia (slot 7) elementu bazowego ekranu
    public final int getEntryCount() {
        if (currentLayer != null)
            return currentLayer.countBase(7);
        else
            return 0;
    }

    // ---------------------------------------------------------------------------
    // zwraca liczbe akcji wejscia (slot 7) wybranej grupy
    public final int getGroupEntryCount() {
        if (currentLayer != null)
            return currentLayer.countGroupItems(7);
        else
            return 0;
    }

    // ----------------------------------------------------------------------------
    // pobiera konkretny indeks wektora stringów
    public final String getText(int index) {
        return texts[index];
    }

    // ----------------------------------------------------------------------------
    // zapisuje konkretny indeks wektora stringów
    public final void setText(String tekst, int index) {
        texts[index] = tekst;
    }

    // ----------------------------------------------------------------------------
    // zwraca stan flagi o indexie
    public final boolean getFlag(int index) {
        return flags[index];
    }

    // ----------------------------------------------------------------------------
    // ustaw flage o indexie na podany stan
    public final void setFlag(int index, boolean value) {
        flags[index] = value;
    }

    // ---------------------------------------------------------------------------
    // wczytuje ekrany z pliku zasobow
    public final void load(MIDlet midlet, String plik) {
        // The text table always has at least 11 entries, even if no group uses a text id.
        int checkTextIndex = 10;  // najwiekszy indeks tekstu
        int checkFlagIndex = 0;   // najwiekszy indeks flagi
        // getResourceAsStream may return null for a missing file; any exception is caught below.
        DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(plik));
        try {
            // Cleared first so that a failed load leaves no tables from an earlier file.
            texts = null;
            flags = null;
            // pomijamy 4 bajty naglowka
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            // liczba typow akcji
            int spri = dis.readUnsignedByte();
            // liczba parametrow dla kazdego typu akcji
            int[] solSize = new int[spri];
            for (int x = 0; x < spri; x++) {
                solSize[x] = dis.readUnsignedByte();
            }
            // wczytywanie wszystkich menu
            int nodeCount = dis.readUnsignedByte();       // wczytanie ilosci ekranow
            // Screens are appended, so loading a second file adds to the screens already present.
            for (int e_count = 0; e_count < nodeCount; e_count++) {
                ItemMenu e_tmp = new ItemMenu(this);      // tworzenie nowego ekranu
                addLayer(e_tmp);                 // dodanie ekranu
                e_tmp.hover = dis.readByte();
                e_tmp.lastHit = dis.readByte();
                // wczytanie ilosci GRUP w ekranie
                int groupCount = dis.readUnsignedByte();
                for (int g_count = 0; g_count < groupCount; g_count++) {                  // dla kazdej grupy
                    Command g_tmp = new Command();               // utworzenie grupy
                    int ig_tmp = dis.readUnsignedByte();      // itemID grupy
                    g_tmp.layerIndex = ig_tmp;                       // itemID grupy
                    // setFlags must run before hasCounter and hasRange are read just below.
                    g_tmp.setFlags((byte) dis.readUnsignedByte());        // odczytanie flag grupy
                    // sprawdzanie wartosci najwiekszego itemId tekstu
                    if (g_tmp.blocking && ig_tmp > checkTextIndex) checkTextIndex = ig_tmp;
                    // sprawdzanie wartosci najwiekszego itemId flagi
                    if (g_tmp.culling) {
                        // The range byte is present in the file only when hasRange is set.
                        if ((g_tmp.zoneCount = dis.readUnsignedByte()) > checkFlagIndex) checkFlagIndex = g_tmp.zoneCount;
                    }

                    // Every group always has 8 action slots; each slot starts with its own action
                    // count.
                    for (int a_count = 0; a_count < 8; a_count++) { // dla kazdej z 8 mozliwych akcji grupy
                        int acCount = dis.readUnsignedByte();        // odczytanie ilosci akcji przypisanych do grupy
                        for (int c_count = 0; c_count < acCount; c_count++) {          // dla kazdej akcji
                            int di = dis.readUnsignedByte();  // typ akcji
                            int[] actionElement;
                            // typ akcji na poczatku tablicy, dalej jej parametry
                            (actionElement = new int[solSize[di] + 1])[0] = di;
                            for (int g = 0; g < solSize[di]; g++) {
                                actionElement[g + 1] = dis.readShort();
                            }
                            g_tmp.add(a_count, actionElement);         // przypisanie akcji do grupy
                        }
                    }

                    // Pierwsza grupa jest ustawiana jako główne "items"
                    if (g_count == 0) e_tmp.items = g_tmp;
                    else e_tmp.addGroup(g_tmp);
                }      // koniec wczytywania grupy
            }  // koniec wczytywania sceny
            // utworzenie tablicy tekstow o rozmiarze wg najwiekszego indeksu
            allocateTexts(checkTextIndex + 1);
            // utworzenie tablicy flag o rozmiarze wg najwiekszego indeksu
            allocateFlags(checkFlagIndex + 1);
        } // koniec glownego try
        catch (Exception e) {
            // A read error leaves no trace beyond null tables.
        } finally {
            try {
                // Closing is attempted even after an error; failures while closing are ignored.
                dis.close();
            } catch (Exception ignored) {
            }
        }
    }

    // ---------------------------------------------------------------------------
    // tworzenie tablicy Stringow
    private void allocateTexts(int loc) {
        // Together with the caller's +1 this gives one slot more than the largest id, e.g. id 10
        // gives 12 slots.
        loc++;
        if (loc > 0) {
            texts = new String[loc];
        } else {
            texts = null;
        }
    }

    // ---------------------------------------------------------------------------
    // tworzenie tablicy flag
    private void allocateFlags(int loc) {
        loc++;
        if (loc > 0) {
            flags = new boolean[loc];
        } else {
            flags = null;
        }
    }

    // ---------------------------------------------------------------------------
    // tworzy tablice o rozmiarze size + 1 z value na pozycji 0
    public static int[] makeArray(int value, int size) {
        int[] arr;
        (arr = new int[size + 1])[0] = value;
        return arr;
    }

    // ----------------------------------------------
    // createCamera

    public final void createCamera() {
        // Without a focus sprite the camera keeps its default box and alignment.
        camera = new TextScroller();
        camera.font = game;
        if (focusSprite != null) {
            // The text box is the sprite's rectangle shrunk by its four margins.
            camera.posX = focusSprite.left + focusSprite.marginLeft;         // pozycja X
            camera.posY = focusSprite.top + focusSprite.paddingTop;         // pozycja Y
            camera.boxWidth = focusSprite.maxWidth - focusSprite.marginLeft - focusSprite.marginRight;        // excl. lewego i prawego marginesu
            camera.boxHeight = focusSprite.maxHeight - focusSprite.paddingTop - focusSprite.paddingBottom;        // excl. górnego i dolnego marginesu
            camera.align = focusSprite.anchorFlags;       // wyrównanie tekstu
        }
    }

    // ----------------------------------------------
    // moveCamera
    public final void moveCamera(int textIndex, boolean textFromList) {
        // Assumes createCamera has already run; camera starts as null.
        if (textFromList) {
            // tekst o podanym indeksie z tablicy tekstow
            camera.setText(getText(textIndex));
        } else {
            // tekst o podanym indeksie z czcionki
            camera.setText(game.getLine(textIndex));
        }
    }


    // ----------------------------------------------
    // kopiuje teksty z czcionki do tablicy tekstow
    public final void applyTexts() {
        if (game != null) {
            for (int i = 0; i < game.nameCount(); i++) {
                // Copies by position, so the text table must hold at least game.nameCount() entries.
                setText(game.getName(i), i);
            }
        }
    }


    // ----------------------------------------------
    // wstawia Cutscene do pracy
    public final void addSprite(Cutscene sprite, boolean getImages, boolean getFont) {
        // A sprite can keep its own images or font by passing false.
        if (getImages) sprite.sprite = resources;
        if (getFont) sprite.parent = game;
        sprites.addElement(sprite);
    }

    // ----------------------------------------------
    // zwraca Cutscene pod danym indexem
    public final Cutscene getSprite(int index) {
        if (index >= 0 && index < sprites.size()) return (Cutscene) sprites.elementAt(index);
        else return null;
    }

    // ----------------------------------------------
    // ustawia focus na duszku o podanym indeksie
    public final void setFocusSprite(int index) {
        // An out-of-range index leaves the current focus unchanged.
        if (index >= 0 && index < sprites.size()) {
            focusSprite = (Cutscene) sprites.elementAt(index);
        }
    }
}
// ---------------------------------------------------------------------------
// EOF LevelManager
