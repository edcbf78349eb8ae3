/*
 * Runs a four-group flying-chess game as one byte-coded state machine, with every switch keyed on
 * `state`: onKey hands each key press to the current screen's handler, update advances that
 * screen's per-frame logic, and render paints it. Only setState writes `state`. In play, the
 * player's group rolls with key -5, rollDice animates the throw and sorts the result into a
 * moveKind, and update or advanceChallenge then walks turnPhase from 7 to 10 through the groups,
 * letting moveCandidates pick moves for computer groups. Every screen reads and writes the shared
 * `pieces` tokens and turn flags. The SMS dialog states run the storage selection on a worker
 * thread that writes dialogState, which the paint methods read. levelProgress and introDone are
 * kept in a SaveStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2{
    /**
     * Current screen code. onKey, update and render each switch on it. Screens that overlay the
     * board (17, 18, 26, 30, 31) record the screen they came from in previousState first.
     */
    private byte state;
    /**
     * Screen to return to when an overlay closes. It is also tested to tell where the SMS and end
     * screens were entered from: 16 means the challenge path and 6 the single game.
     */
    private byte previousState;
    /**
     * Animation frame counter for the rolling dice and the panel's item die. nextDiceFrame keeps
     * it in 0..8.
     */
    private byte diceFrame = 0;
    /**
     * Index into pieces. Pieces 4g..4g+3 belong to group g, so selectedPiece/4 gives the group
     * being played. For example, piece 9 is in group 2.
     */
    private byte selectedPiece;
    /**
     * Whose turn it is: 7 is group 0, the player, and 8, 9 and 10 are groups 1 to 3. paintDice,
     * the turn arrow and the portrait all use turnPhase - 7 as the group number.
     */
    private byte turnPhase = 7;
    /**
     * Group whose four pieces all reached the goal. paintWinLose shows one banner for group 0 and
     * the other banner for any other group.
     */
    private byte winner;
    /**
     * Highlighted main-menu entry, 0..4. It wraps at both ends and selects both the menu label row
     * and the transition target.
     */
    private byte menuSelection;
    /**
     * 0 leads to the single game (state 6) and 1 to hot-seat (state 15). 2 is set on the challenge
     * path to state 16. paintGameMap hides the name box and item slot only when it is 1.
     */
    private byte mode;
    /**
     * Number of challenges the player's group has won, capped at 10 by handleEndKey. It is saved,
     * and it decides which opponents are unlocked on the choice screen.
     */
    private byte levelProgress;
    /**
     * Chosen opponent, 0..5. In the challenge it also sets how many groups are drawn and play: 0
     * gives two groups, 1 gives three, and the rest give four.
     */
    private byte selectedBoy;
    /**
     * Horizontal offset of the plane sprite in the menu transition. It falls by 10 each frame and
     * is reset once the transition ends.
     */
    private int planeX;
    /**
     * Offset of the old menu while it slides out left. It only starts moving after the plane has
     * passed 193 px.
     */
    private int menuOffset;
    /**
     * Frame count of the introduction scroll, also used as its pixel offset.
     */
    private int introTimer;
    /**
     * How far the dice has flown in its current throw, 0..140 in steps of 10. paintDice adds or
     * subtracts it from each group's corner so every throw lands at the same spot.
     */
    private int rollOffset = 0;
    /**
     * Milliseconds spent on the logo screen, summed from GameCanvas.frameDelay.
     */
    private int splashElapsed;
    /**
     * Sixteen tokens, four per group. The board, collision and move-choice code all index them as
     * group*4 + n.
     */
    public Token[] pieces = new Token[16];
    /**
     * Both SMS sheets are loaded on first paint of an SMS screen and then kept.
     */
    private Image smsImage = null;
    private Image failImage = null;
    /**
     * False while a throw is animating. rollDice sets it back to true only after it has picked
     * diceValue, so code that reads diceValue waits for it.
     */
    private boolean diceAtRest = true;
    /**
     * Two-press flag for a human roll. The first -5 press rolls and sets it, and the second press
     * commits the move to selectedPiece and clears it. It also suppresses the flashing roll
     * prompt.
     */
    private boolean pieceSelected;
    /**
     * When true, paintGameMap blinks a frame around selectedPiece. rollDice sets it for any roll
     * that leaves something to move.
     */
    private boolean showHighlight;
    /**
     * While true, each update calls rollDice to move the throw one step.
     */
    private boolean rolling;
    /**
     * Used in the computer phases 8..10. False means the group has not thrown yet, so pauseTurn
     * starts a throw and sets it to true.
     */
    private boolean waitingRoll;
    /**
     * Set when a human commits a non-six move to a launched piece. The turn then passes once that
     * piece reports stuck.
     */
    private boolean canMove;
    /**
     * Set together with moveMade when moveCandidates commits a computer move. The phase code then
     * waits for the moved piece's stuck flag before ending or repeating the turn.
     */
    private boolean pendingMove;
    /**
     * Guards moveCandidates so it runs once per computer throw.
     */
    private boolean moveMade;
    /**
     * Hides the idle dice image in the board centre while a human throw is pending.
     */
    private boolean hideDice;
    private T9Input textInput;
    /**
     * Time the game mode was chosen. In state 6, render compares it with 70000 ms to decide when
     * the session times out.
     */
    private long lastTimeMillis = 0L;
    public Platform storage = new Platform();
    private Dice dice = new Dice(this);
    /**
     * Sub-state of the SMS dialogs: 41 is the prompt, 40 is sending, 42 is failure, 43 and 44 are
     * further message pages, and 45 is success. It is reset to 41 after each dialog is closed.
     */
    private byte dialogState = 41;
    /**
     * Number of challenges started. From the second start on, handleMenuKey requires
     * Platform.queryCode() to return 102, and otherwise opens the SMS screen.
     */
    public int sentCount = 0;
    /**
     * Set to 1 when the single-game timer expires. While it is nonzero and Platform.queryStatus()
     * is not 102, states 6 and 24 switch to the SMS screen instead of painting.
     */
    public int loseFlag = 0;
    /**
     * Which SMS path is active. render sets 0 in state 6 and handleMenuKey sets 1 for challenges.
     * It picks the prompt picture, the status query and the storage call.
     */
    public int dialogKind = 0;
    public byte smsResultA;
    public byte smsResultB;
    /**
     * Dice face minus one, 0..5, so the shown face is diceValue + 1 and a six is 5. paintDice uses
     * it directly as the column in the "nums" sheet.
     */
    public byte diceValue = 0;
    /**
     * Scroll position of the title planes. animateTitle adds 5 per frame and compares it with 345
     * and 725.
     */
    private int scrollOffset;
    /**
     * First title pass sets titleShown, the second sets nameDone, then the title leads to name
     * entry or the sound question.
     */
    private boolean titleShown;
    private boolean nameDone;
    private int[] nameIndexes;
    /**
     * Player's nickname. Empty means none has been entered, and the title flow then opens name
     * entry.
     */
    private String playerName = "";
    /**
     * Frame index, 0..9, of the 29 × 39 collision effect. effectX and effectY place it 7 px left
     * of and 12 px above the hit square.
     */
    private int effectFrame;
    private int effectX;
    private int effectY;
    private byte effectTimer;
    /**
     * Saved flag. Once true, the single game no longer opens the introduction pages on a roll.
     */
    private boolean introDone;
    /**
     * Set by nextIntro so the roll that opened an introduction page does not open the next page on
     * its own. It is cleared whenever the turn moves on.
     */
    private boolean pageTurned;
    /**
     * Introduction page shown, 0..4, each a 58-px row of the text sheet.
     */
    private byte introPage;
    /**
     * Animation state of the opponent's speech lines: boyClip reveals text width and boyFrame
     * counts finished lines.
     */
    private byte boyFrame;
    private int boyClip;
    private boolean boyDone;
    /**
     * Race screen scroll positions. scrollX2 runs 240 px behind scrollX so two strips cover the
     * width.
     */
    private int scrollX;
    private int scrollX2;
    /**
     * Slide-in offset of the two portraits, and the width of the loading bar, on the race screen.
     */
    private int portraitX;
    private int progressWidth;
    private boolean scrollDone;
    private boolean portraitsPlaced;
    /**
     * Sub-menu entry 0..3, laid out as a 2 × 2 grid.
     */
    private byte menuIndex;
    private boolean helpOpen;
    /**
     * Sound-screen entry: 0 plays music and 1 stops it.
     */
    private byte musicIndex;
    private byte helpPage;
    /**
     * Clip offsets of the three menu sweeps. advanceSlide moves them one after another.
     */
    private int sweepX;
    private int sweepX2;
    private int sweepX3;
    /**
     * Menu entry that started the plane transition: 1 leads to opponent choice and 0 to mode
     * choice.
     */
    private byte transitionTarget;
    /**
     * Shared frame counter. Many screens reuse it and each resets or wraps it itself, including
     * paint methods that advance it while drawing.
     */
    private byte animTimer;
    private byte blinkFrame;
    /**
     * How far the bottom bar has risen, 0..40 in steps of 2.
     */
    private byte slideOffset;
    private byte flashFrame;
    /**
     * Height the item panel has risen, moving in steps of 8 from 0 (closed) to 104 (open). Keys
     * act on the board only at exactly 0 and on the panel only at exactly 104, so nothing reacts
     * while it moves.
     */
    private byte panelOffset;
    private boolean panelOpen;
    /**
     * Set when an item die is used, so the next rollDice takes diceIndex as the value instead of a
     * random one.
     */
    private boolean forcedRoll;
    /**
     * Face chosen in the item panel, 0..5, wrapping at both ends.
     */
    private byte diceIndex;
    /**
     * Per-face use counts for the item dice. A face can be used while its count is below
     * diceLimit, and paintPanel marks faces that have reached it.
     */
    private byte[] bestScores = new byte[6];
    /**
     * Allowed uses per item face. Each success confirmed on screen 31 raises it by one.
     */
    public byte diceLimit = 1;
    /**
     * Result class of the last throw, set by rollDice: 1 is a six, 2 means nothing can move, 3
     * means one piece can move and 4 means several can.
     */
    private byte moveKind;
    /**
     * Scratch list of movable piece indexes. Only the first countMovablePieces() entries are
     * current.
     */
    private int[] candidateIndexes;

    /**
     * Builds the screen and opens the title. The saved record is read first, so levelProgress and
     * introDone are in place before any screen uses them.
     */
    public GameScreen(){
        loadGame();
        dice.reset();
        // bestScores is a fresh zero array here, so the dice limit starts from a count of zero.
        dice.setLimit(bestScores[diceIndex]);
        diceLimit = 1;
        textInput = new T9Input();
        // setState runs before the tokens are created, and no paint can reach them until update or
        // render is called.
        setState((byte) 29);
        for(int i = 0; i < pieces.length; i++) {
            pieces[i] = new Token(i);
        }
        candidateIndexes = new int[4];
    }

    /**
     * Returns the turn and dice fields to their start values: player's turn, nothing rolled,
     * nothing pending. Pieces are not touched, so every caller resets the tokens itself.
     */
    private void resetGame() {
        dice.setLimit(bestScores[diceIndex]);
        diceLimit = 1;
        mode = 0;
        slideOffset = 0;
        selectedPiece = 0;
        turnPhase = 7;
        introTimer = 0;
        rollOffset = 0;
        hideDice = false;
        diceAtRest = true;
        pieceSelected = false;
        showHighlight = false;
        rolling = false;
        waitingRoll = false;
        canMove = false;
        pendingMove = false;
        moveMade = false;
    }

    /**
     * All screen changes pass through here, so clearImageCache runs on every transition, even when
     * newState equals the current state.
     */
    private void setState(byte newState){
        state = newState;
        clearImageCache();
    }

    /**
     * Routes a key to the current screen. State 13 only accepts -7 (back to the main menu), state
     * 20 returns to opponent choice on any key, and states without a case ignore keys.
     */
    public final void onKey(int key){
        // Name entry (28) receives the raw key for text input. Every other state sees the key
        // after mapKeypadKey.
        if(state != 28) key = mapKeypadKey(key);
        switch(state) {
            case 3:
                handleMainMenuKey(key);
                return;
            case 4:
                handleHelpKey(key);
                return;
            // State 6 handles keys inline, using the same rules as handleChallengeKey for state 16.
            case 6:
                switch (key) {
                    case -7:
                        // The item panel can only be toggled on the player's own turn.
                        if(turnPhase == 7) panelOpen = !panelOpen;
                        return;
                    case -6:
                        // The sub-menu opens only while the panel is fully closed. Recording state
                        // 6 lets "continue" come back here.
                        if(panelOffset == 0){
                            previousState = state;
                            setState((byte) 18);
                            menuIndex = 0;
                        }
                        return;
                    case -5:
                        if(panelOffset == 0){
                            if(turnPhase == 7 && diceAtRest) {
                                // The first press starts a roll. diceAtRest is false until rollDice
                                // lands, and pieceSelected makes the next press commit the move.
                                if(!pieceSelected){
                                    rollOffset = 0;
                                    diceAtRest = false;
                                    rolling = true;
                                    pieceSelected = true;
                                    hideDice = true;
                                    return;
                                }
                                // Second press: a launched piece gets the face added to its limit
                                // and is made enterable so its advance moves it. canMove stays
                                // false on a six, so update keeps turnPhase at 7 and the player
                                // throws again.
                                if(pieces[selectedPiece].launched){
                                    pieces[selectedPiece].limit += diceValue+1;
                                    pieces[selectedPiece].enterable = true;
                                    if(diceValue+1!=6)
                                        canMove = true;
                                }else if(diceValue+1==6){
                                    pieces[selectedPiece].launch();
                                    pieces[selectedPiece].enterable = true;
                                }
                                pieceSelected = false;
                                showHighlight = false;
                            }
                        }else if(panelOffset == 104){
                            if(bestScores[diceIndex]<diceLimit){
                                forcedRoll = true;
                                panelOffset = 0;
                                panelOpen = false;
                                bestScores[diceIndex]++;
                                dice.setCount(bestScores[diceIndex]);
                                rollOffset = 0;
                                diceAtRest = false;
                                rolling = true;
                                pieceSelected = true;
                                hideDice = true;
                                dice.show();
                                return;
                            }
                            previousState = state;
                            setState((byte) 31);
                        }
                        return;
                    case -4:
                    case -2:
                        // Arrow keys move the selection among the player's pieces after a roll, or
                        // move the item cursor while the panel is open.
                        if(panelOffset == 0){
                            if(pieceSelected){
                                int i;
                                // Cycles through the player's pieces 0..3 at most four times. A
                                // piece qualifies if it is not at the goal and either has been
                                // launched or the roll is a six.
                                for(i=0; i<4; i++){
                                    selectedPiece++;
                                    if(selectedPiece>3) selectedPiece=0;
                                    if(!pieces[selectedPiece].reachedGoal && (pieces[selectedPiece].launched || diceValue==5)) break; // 棋子在棋盘上或等于5点（可以起飞）
                                }
                                // If no piece qualified in four steps, i ends at 4 and the
                                // selection falls back to piece 0.
                                if(i>3) selectedPiece = 0;
                            }
                        }else if(panelOffset == 104){
                            if(diceIndex<5) diceIndex++;
                            else diceIndex = 0;
                        }
                        return;
                    case -3:
                    case -1:
                        if(panelOffset == 0){
                            if(pieceSelected){
                                int i;
                                for(i=0; i<4; i++){
                                    selectedPiece--;
                                    if(selectedPiece<0) selectedPiece=3;
                                    if(!pieces[selectedPiece].reachedGoal && (pieces[selectedPiece].launched || diceValue==5)) break; // 棋子在棋盘上或等于5点（可以起飞）
                                }
                                // Same fallback as the forward search: after four failed steps,
                                // piece 0 is chosen.
                                if(i>3) selectedPiece = 0;
                            }
                        }else if(panelOffset == 104){
                            if(diceIndex>0) diceIndex--;
                            else diceIndex = 5;
                        }
                        return;
                    default:
                        return;
                }
            case 11:
                handleMenuKey(key);
                return;
            case 12:
                handleMusicKey(key);
                return;
            case 13:
                if(key == -7) setState((byte) 3);
                return;
            case 14:
                handleModeKey(key);
                return;
            case 15:
                handleHotSeatKey(key);
                return;
            case 16:
                handleChallengeKey(key);
                return;
            case 17:
                handleEndKey(key);
                return;
            case 18:
                handleSubMenuKey(key);
                return;
            case 19:
                handleSoundKey(key);
                return;
            case 20:
                setState((byte) 11);
                return;
            case 25:
                nextIntro();
                return;
            case 28:
                handleNameKey(key);
                return;
            case 30:
                handleSmsKey(key);
                return;
            case 31:
                handleSmsConfirm(key);
                return;
            default:
                return;
        }
    }

    public final void render(Graphics g){
        switch(state) {
            case 1:
                paintLogo(g);
                return;
            case 3:
                paintMenu(g);
                return;
            case 4:
                paintHelp(g);
                return;
            case 5:
                paintPlaneTransition(g);
                return;
            case 6:
                // The single game fixes the SMS path to kind 0 on every frame.
                dialogKind = 0;
                // Seventy seconds after the mode was chosen, loseFlag is raised and the dice is
                // told through timeout.
                if(System.currentTimeMillis()-lastTimeMillis>=70000L){
                    loseFlag = 1;
                    dice.timeout();
                }
                // While loseFlag is set and the status query does not return 102, the board is
                // replaced by the SMS screen. The check runs every frame, so it keeps coming back
                // until the status changes.
                if(loseFlag!=0 && Platform.queryStatus()!=102){
                    previousState = state;
                    setState((byte) 30);
                    return;
                }
                paintGameMap(g);
                paintDice(g);
                return;
            case 11:
                paintBoyChoice(g);
                return;
            case 12:
                paintMessage(g,"是/否开启游戏声音?");
                return;
            case 13:
                paintIntroScroll(g);
                return;
            case 14:
                paintModeChoice(g);
                return;
            case 15:
                paintGameMap(g);
                paintDice(g);
                return;
            case 16:
                paintGameMap(g);
                paintDice(g);
                return;
            case 17:
                paintGameMap(g);
                paintDice(g);
                paintWinLose(g);
                return;
            case 18:
                paintGameMap(g);
                paintDice(g);
                paintSubMenu(g);
                return;
            case 19:
                paintSoundScreen(g);
                return;
            case 20:
                paintBoyChoice(g);
                paintBlink(g);
                return;
            case 21:
                paintRace(g);
                return;
            case 22:
                paintGameMap(g);
                paintDice(g);
                // Centres the "begin" banner over the board. The same expression is used in state
                // 24.
                g.drawImage(loadCachedImage("begin"), (screenWidth >> 1) - (loadCachedImage("begin").getWidth()>>1), (screenHeight >> 1) - (loadCachedImage("begin").getHeight()>>1), 0);
                return;
            case 23:
                paintGameMap(g);
                paintDice(g);
                paintBoy(g);
                return;
            case 24:
                if(loseFlag!=0 && Platform.queryStatus()!=102){
                    previousState = state;
                    setState((byte) 30);
                    return;
                }
                paintGameMap(g);
                paintDice(g);
                // State 24 shows the banner for 30 frames, then update slides the bar up before
                // play starts.
                if(animTimer<30){
                    g.drawImage(loadCachedImage("begin"), (screenWidth >> 1) - (loadCachedImage("begin").getWidth()>>1), (screenHeight >> 1) - (loadCachedImage("begin").getHeight()>>1), 0);
                }
                return;
            case 25:
                paintIntroduce(g);
                return;
            case 26:
                paintGameMap(g);
                paintDice(g);
                paintEffect(g);
                return;
            case 27:
                return;
            case 28:
                paintNameInput(g);
                return;
            case 29:
                paintTitle(g);
                return;
            case 30:
                paintSmsScreen(g);
                return;
            case 31:
                paintSmsResult(g);
                return;
            default:
                return;
        }
    }

    /**
     * Paints the SMS dialog of screen 30. The sheets are loaded once, then a platform status query
     * may switch dialogState to the success page 45 before drawing. Pages that end with break also
     * get the bottom-right button taken from the sheet at (72, 110).
     */
    private void paintSmsScreen(Graphics g){
        try{
            if(smsImage == null){
                smsImage = Image.createImage("/SmsSend.png");
            }
            if(failImage == null){
                failImage = Image.createImage("/FailReason.png");
            }
        }catch(IOException e){
            e.printStackTrace();
        }

        switch(dialogKind){
            case 0 :
                // The query is made again on every paint, so the page switches as soon as the
                // status changes.
                if(Platform.queryStatus() == 102){
                    dialogState = 45;
                }
                if(Platform.queryStatus() == 101){}
                break;
            case 1 :
                // Kind 1 polls queryCode instead of queryStatus, with the same 102 test.
                if(Platform.queryCode() == 102){
                    dialogState = 45;
                }
                Platform.queryCode();
                break;
        }

        switch(dialogState){
            case 40 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.drawString("信息发送中...", screenWidth / 2, screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
                break;
            case 41:
                // The prompt picture depends on dialogKind. Other kinds draw nothing on this page.
                switch (dialogKind)
                {
                    case 0:
                        paintSmsPrompt(g);
                        return;
                    case 1:
                        paintSmsPromptAlt(g);
                        return;
                }
                return;
            case 42 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Failure page: the title strip is taken from sheet row 97, with the failure text
                // image below it and buttons in both bottom corners.
                drawSmsImage(g, smsImage, (screenWidth - 51) >> 1, 20, 51, 13, 0, 97);
                g.drawImage(failImage, 10, 60, 0);
                drawSmsImage(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);
                drawSmsImage(g, smsImage, 2, screenHeight - 15, 24, 12, 0, 110);
                return;
            case 43 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSmsImage(g, smsImage, (screenWidth - 174) >> 1, (screenHeight - 160) >> 1, 174, 160, 0, 122);
                break;
            case 44 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSmsImage(g, smsImage, (screenWidth - 72) >> 1, (screenHeight - 13) >> 1, 72, 13, 0, 71);
                break;
            case 45 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSmsImage(g, smsImage, (screenWidth - 51) >> 1, (screenHeight - 13) >> 1, 51, 13, 0, 84);
                break;
            default:
                return;
        }
        drawSmsImage(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);
    }

    /**
     * Keys for screen 30. On the prompt, -6 starts chooseSmsResult on a new thread so the paint
     * loop keeps showing the sending page, and -7 backs out. Results arrive by the worker changing
     * dialogState.
     */
    private void handleSmsKey(int key){
        switch(dialogState){
            case 40 :
                if(key == -6){
                    dialogState = 40;
                    new Thread(){
                        public void run(){
                            startWork(GameScreen.this);
                        }
                    }.start();
                }
                return;
            case 41 :
                if(key == -6){
                    dialogState = 40;
                    new Thread(){
                        public void run(){
                            startWork(GameScreen.this);
                        }
                    }.start();
                    return;
                }
                if(key == -7){
                    // Backing out of a challenge prompt returns to opponent choice. Backing out of
                    // the single game abandons it: all tokens are cleared and the turn state
                    // reset.
                    if(previousState == 16){
                        setState((byte) 11);
                        return;
                    }
                    setState((byte) 3);
                    for(int i=0;i<pieces.length;i++){
                        pieces[i].reset();
                        pieces[i].reachedGoal = false;
                        pieces[i].stuck = false;
                        pieces[i].enterable = false;
                        pieces[i].onShortcut = false;
                        pieces[i].launched = false;
                        pieces[i].reversed = false;
                        pieces[i].homeIndex = 0;
                        pieces[i].cycle = 0;
                    }
                    resetGame();
                }
                return;
            case 42 :
                // Failure page keys go to handleSmsFailKey, which forwards a retry through
                // handleSmsConfirm.
                handleSmsFailKey(key);
                return;
            case 43 :
                if(key == -7){
                    dialogState = 41;
                }
                return;
            case 44 :
                if(key == -7){
                    dialogState = 41;
                }
                return;
            case 45 :
                // After success, handleAlertKey decides where play continues.
                handleAlertKey(key);
                return;
        }
    }

    /**
     * Paints screen 31, the item purchase dialog, reached from the item panel. It follows the same
     * page codes as paintSmsScreen, but its prompt page 41 shows a 174 × 48 region of the failure
     * sheet with both buttons.
     */
    private void paintSmsResult(Graphics g){
        try{
            if(smsImage == null){
                smsImage = Image.createImage("/SmsSend.png");
            }
            if(failImage == null){
                failImage = Image.createImage("/FailReason.png");
            }
        }catch(IOException e){
            e.printStackTrace();
        }

        switch(dialogState){
            case 40 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.drawString("信息发送中...", screenWidth / 2, screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
                break;
            case 41 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSmsImage(g, failImage, (screenWidth - 174) >> 1, (screenHeight - 48) >> 1, 174, 48, 0, 84);
                drawSmsImage(g, smsImage, 2, screenHeight - 15, 24, 12, 24, 110);
                drawSmsImage(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);
                return;
            case 42 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSmsImage(g, smsImage, (screenWidth - 51) >> 1, 20, 51, 13, 0, 97);
                g.drawImage(failImage, 10, 60, 0);
                drawSmsImage(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);
                drawSmsImage(g, smsImage, 2, screenHeight - 15, 24, 12, 0, 110);
                return;
            case 43 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSmsImage(g, smsImage, (screenWidth - 174) >> 1, (screenHeight - 160) >> 1, 174, 160, 0, 122);
                break;
            case 44 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSmsImage(g, smsImage, (screenWidth - 72) >> 1, (screenHeight - 13) >> 1, 72, 13, 0, 71);
                break;
            case 45 :
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSmsImage(g, smsImage, (screenWidth - 51) >> 1, (screenHeight - 13) >> 1, 51, 13, 0, 84);
                break;
            default:
                return;
        }
        drawSmsImage(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);
    }

    /**
     * Keys for screen 31. -6 on the prompt starts chooseSmsResultByCode on a worker thread, and -7
     * returns to the board. A success page closed with -7 raises diceLimit by one, which gives
     * every item face one more use.
     */
    private void handleSmsConfirm(int key){
        switch(dialogState){
            case 40 :
                if(key == -6){
                    dialogState = 40;
                    new Thread(){
                        public void run(){
                            startWorkAlt(GameScreen.this);
                        }
                    }.start();
                    return;
                }
                if(key == -7){
                    setState(previousState);
                }
                return;
            case 41 :
                if(key == -6){
                    dialogState = 40;
                    new Thread(){
                        public void run(){
                            startWorkAlt(GameScreen.this);
                        }
                    }.start();
                    return;
                }
                if(key == -7){
                    setState(previousState);
                }
                return;
            case 42 :
                if(key == -6){
                    // After moving to page 43, Platform.lastResult is passed back through this
                    // method as if it were a key, so it is handled by the page-43 rules.
                    dialogState = 43;
                    handleSmsConfirm(Platform.lastResult);
                }
                if(key == -7){
                    dialogState = 41;
                }
                return;
            case 43 :
                if(key == -7){
                    dialogState = 41;
                }
                return;
            case 44 :
                if(key == -7){
                    dialogState = 41;
                }
                return;
            case 45 :
                if(key == -7){
                    diceLimit++;
                    setState(previousState);
                    dialogState = 41;
                }
                return;
        }
    }

    /**
     * Clips to the w × h rectangle at (x, y) and shifts the sheet by (sx, sy), so only that region
     * of the sheet shows. The clip is always reset to the full screen afterwards.
     */
    private static void drawSmsImage(Graphics g, Image image, int x, int y, int w, int h, int sx, int sy){
        try{
            g.setClip(x, y, w, h);
            g.drawImage(image, x - sx, y - sy, Graphics.TOP|Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }catch(Exception e){
            // 绘制失败时忽略
        }
    }

    /**
     * Worker-thread body for screen 30. Page 40 is set first so paint shows the sending text while
     * the storage call runs. Results -1 and 2 lead to failure (42), 0 to success (45) and 1 to
     * page 44. Any other result leaves the dialog on page 40.
     */
    private void chooseSmsResult(){
        dialogState = 40;
        if(dialogKind == 0){
            // Each dialog kind uses its own storage call and argument.
            smsResultA = storage.selectMain((byte) 14);
        }else if(dialogKind == 1){
            smsResultA = storage.selectAlt((byte) 15);
        }else if(dialogKind == 2){
            smsResultA = storage.select((byte) 13);
        }
        int next;
        switch(smsResultA){
            case -1 :
                next = 42;
                break;
            case 0 :
                next = 45;
                break;
            case 1 :
                next = 44;
                break;
            case 2 :
                next = 42;
                break;
            default:
                return;
        }
        dialogState = (byte) next;
    }

    /**
     * Worker-thread body for screen 31. It uses the same result mapping as chooseSmsResult but
     * always calls storage.select(13) and stores the answer in smsResultB.
     */
    private void chooseSmsResultByCode(){
        dialogState = 40;
        smsResultB = storage.select((byte) 13);
        int next;
        switch(smsResultB){
            case -1 :
                next = 42;
                break;
            case 0 :
                next = 45;
                break;
            case 1 :
                next = 44;
                break;
            case 2 :
                next = 42;
                break;
            default:
                return;
        }
        dialogState = (byte) next;
    }

    // 按每 11 个字符切分文本
    private static String[] splitLines(String text){
        // For example, a 25-character text gives three lines of 11, 11 and 3 characters. An empty
        // text gives a zero-length array.
        Vector lines = new Vector();
        int length = text.length();
        for(int i = 0; i < length; i += 11){
            int end = i + 11;
            if(end > length) end = length;
            lines.addElement(text.substring(i, end));
        }
        String[] result = new String[lines.size()];
        int size = lines.size();
        for(int i = 0; i < size; i++){
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Closes the success page of screen 30. A challenge restarts with fresh item counts at the
     * race (21), or at the locked notice (20) if the pick is above levelProgress. The single game
     * resumes, and any other origin returns to the banner state 24. The page is reset to 41 for
     * the next dialog.
     */
    private void handleAlertKey(int key){
        if(key == -7){
            if(previousState == 16){
                mode = 2;
                for(int i=0; i<bestScores.length; i++) bestScores[i] = 0;
                diceIndex = 0;
                if(selectedBoy-levelProgress>=1) setState((byte) 20);
                else setState((byte) 21);
            }else if(previousState == 6){
                setState(previousState);
            }else{
                setState((byte) 24);
            }
            dialogState = 41;
        }
    }

    /**
     * The two prompts differ only in the 25 × 11 inset drawn 50 px into the frame: the inset comes
     * from sheet x 0 here and from x 25 in paintSmsPromptAlt.
     */
    private void paintSmsPrompt(Graphics g){
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawSmsImage(g, smsImage, (screenWidth - 174) >> 1, (screenHeight - 61) >> 1, 174, 61, 0, 11);
        drawSmsImage(g, smsImage, ((screenWidth - 174) >> 1) + 50, (screenHeight - 61) >> 1, 25, 11, 0, 0);
        drawSmsImage(g, smsImage, 2, screenHeight - 15, 24, 12, 24, 110);
        drawSmsImage(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);
    }

    private void paintSmsPromptAlt(Graphics g){
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawSmsImage(g, smsImage, (screenWidth - 174) >> 1, (screenHeight - 61) >> 1, 174, 61, 0, 11);
        drawSmsImage(g, smsImage, ((screenWidth - 174) >> 1) + 50, (screenHeight - 61) >> 1, 25, 11, 25, 0);
        drawSmsImage(g, smsImage, 2, screenHeight - 15, 24, 12, 24, 110);
        drawSmsImage(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);
    }

    /**
     * -6 retries by moving to page 43 and forwarding Platform.lastResult through handleSmsConfirm.
     * -7 returns to the prompt.
     */
    private void handleSmsFailKey(int key){
        if(key == -6){
            dialogState = 43;
            handleSmsConfirm(Platform.lastResult);
        }
        if(key == -7){
            dialogState = 41;
        }
    }

    /**
     * Advances the current screen by one frame. Board states move the active token, check for
     * collisions and wins, move the throw, and then step turnPhase by moveKind.
     */
    public final void update(){
        switch(state) {
            case 1:
                // The logo stays up for 2000 ms of summed frame delays, then the sound question
                // opens.
                splashElapsed += GameCanvas.frameDelay;
                if(splashElapsed >= 2000) {
                    setState((byte) 12);
                    splashElapsed = 0;
                }
                break;
            case 3:
                advanceSlide();
                break;
            case 5:
                advancePlaneTransition();
                break;
            case 6:
                // The panel slides on every frame, whoever's turn it is.
                advancePanel();
                if(!pieces[selectedPiece].reachedGoal)
                    pieces[selectedPiece].advance();//走棋
                else if(isGroupFull(selectedPiece)){
                    previousState = state;
                    setState((byte) 17);
                    winner = (byte) (selectedPiece/4);
                }
                // A token that reports stuck is checked for shared squares with other groups,
                // which may reset tokens and open the effect state.
                if(pieces[selectedPiece].stuck)
                    resolveCollision(selectedPiece);
                if(rolling)
                    rollDice();//投掷骰子
                switch (turnPhase) {
                case 7:
                    if(diceAtRest){
                        // During the player's turn, a non-six throw while the introduction is
                        // unfinished opens the next page. It waits until the move has been
                        // committed (pieceSelected false), and pageTurned stops the same throw
                        // from opening it again.
                        if(!introDone && !pageTurned && diceValue+1!=6 && !pieceSelected){
                            setState((byte) 25);
                            return;
                        }
                        switch(moveKind){
                            // On a six the player keeps the turn, so only the introduction guard
                            // is cleared.
                            case 1:
                                pageTurned = false;
                                break;
                            // Nothing could move: as soon as the throw lands (pieceSelected still
                            // set from the roll press), the turn passes to group 1.
                            case 2:
                                if(pieceSelected){
                                    turnPhase = 8;
                                    waitingRoll = false;
                                    pageTurned = false;
                                }
                                break;
                            // One or more movable pieces: the turn passes only after the committed
                            // move (canMove) has finished and the piece reports stuck.
                            case 3:
                                if(canMove){
                                    if(pieces[selectedPiece].stuck){
                                        turnPhase = 8;
                                        waitingRoll = false;
                                        pageTurned = false;
                                    }
                                }
                                break;
                            case 4:
                                if(canMove){
                                    if(pieces[selectedPiece].stuck){
                                        turnPhase = 8;
                                        waitingRoll = false;
                                        pageTurned = false;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                // Group 1 is computer-played. The first frame throws through pauseTurn. Once the
                // dice lands, moveCandidates runs once, and after the moved piece reports stuck
                // the turn passes on. After a six's move, waitingRoll is cleared with the phase
                // unchanged, so the same group throws again.
                case 8:
                    if(!waitingRoll){
                        pauseTurn();
                    }
                    else {
                        if(diceAtRest){
                            switch(moveKind){
                                case 1:
                                    if(!moveMade){
                                        moveCandidates(1);
                                        return;
                                    }
                                    if(pendingMove)
                                        if(pieces[selectedPiece].stuck){
                                            waitingRoll = false;
                                            pendingMove = false;
                                            moveMade = false;
                                        }
                                    break;
                                case 2:
                                    turnPhase = 9;
                                    pieceSelected = false;
                                    canMove = false;
                                    waitingRoll = false;
                                    break;
                                case 3:
                                    if(!moveMade){
                                        moveCandidates(1);
                                        return;
                                    }
                                    if(pendingMove)
                                        if(pieces[selectedPiece].stuck){
                                            turnPhase = 9;
                                            waitingRoll = false;
                                            pieceSelected = false;
                                            canMove = false;
                                            moveMade = false;
                                        }
                                    break;
                                case 4:
                                    if(!moveMade){
                                        moveCandidates(1);
                                        return;
                                    }
                                    if(pendingMove)
                                        if(pieces[selectedPiece].stuck){
                                            turnPhase = 9;
                                            waitingRoll = false;
                                            pieceSelected = false;
                                            canMove = false;
                                            moveMade = false;
                                        }
                                    break;
                            }
                        }
                    }
                    break;
                // Group 2 follows the same steps as group 1.
                case 9:
                    if(!waitingRoll){
                        pauseTurn();
                    }
                    else {
                        if(diceAtRest){
                            switch(moveKind){
                                case 1:
                                    if(!moveMade){
                                        moveCandidates(2);
                                        return;
                                    }
                                    if(pendingMove)
                                        if(pieces[selectedPiece].stuck){
                                            waitingRoll = false;
                                            pendingMove = false;
                                            moveMade = false;
                                        }
                                    break;
                                case 2:
                                    turnPhase = 10;
                                    pieceSelected = false;
                                    canMove = false;
                                    waitingRoll = false;
                                    break;
                                case 3:
                                    if(!moveMade){
                                        moveCandidates(2);
                                        return;
                                    }
                                    if(pendingMove)
                                        if(pieces[selectedPiece].stuck){
                                            turnPhase = 10;
                                            waitingRoll = false;
                                            pieceSelected = false;
                                            canMove = false;
                                            moveMade = false;
                                        }
                                    break;
                                case 4:
                                    if(!moveMade){
                                        moveCandidates(2);
                                        return;
                                    }
                                    if(pendingMove)
                                        if(pieces[selectedPiece].stuck){
                                            turnPhase = 10;
                                            waitingRoll = false;
                                            pieceSelected = false;
                                            canMove = false;
                                            moveMade = false;
                                        }
                                    break;
                            }
                        }
                    }
                    break;
                // Group 3 follows the same steps, but its turn passes back to the player at phase
                // 7.
                case 10:
                    if(!waitingRoll)
                        pauseTurn();
                    else {
                        if(diceAtRest){
                            switch(moveKind){
                                case 1:
                                    if(!moveMade){
                                        moveCandidates(3);
                                        return;
                                    }
                                    if(pendingMove)
                                        if(pieces[selectedPiece].stuck){
                                            waitingRoll = false;
                                            pendingMove = false;
                                            moveMade = false;
                                        }
                                    break;
                                case 2:
                                    turnPhase = 7;
                                    pieceSelected = false;
                                    canMove = false;
                                    waitingRoll = false;
                                    break;
                                case 3:
                                    if(!moveMade){
                                        moveCandidates(3);
                                        return;
                                    }
                                    if(pendingMove)
                                        if(pieces[selectedPiece].stuck){
                                            turnPhase = 7;
                                            waitingRoll = false;
                                            pieceSelected = false;
                                            canMove = false;
                                            moveMade = false;
                                        }
                                    break;
                                case 4:
                                    if(!moveMade){
                                        moveCandidates(3);
                                        return;
                                    }
                                    if(pendingMove)
                                        if(pieces[selectedPiece].stuck){
                                            turnPhase = 7;
                                            waitingRoll = false;
                                            pieceSelected = false;
                                            canMove = false;
                                            moveMade = false;
                                        }
                                    break;
                            }
                        }
                    }
                    break;
                }
                break;
            case 13:
                introTimer++;
                // The introduction scrolls 1 px per frame, and paintIntroScroll uses introTimer as
                // the offset. After 530 frames the main menu opens.
                if(introTimer >= 530) {
                    setState((byte) 3);
                    introTimer = 0;
                }
                break;
            // Hot-seat: every group is played from the keys. A finished turn moves selectedPiece
            // into the next group by adding 4 modulo 16, for example 13 becomes 1, and turnPhase
            // cycles 7, 8, 9, 10, 7. A six has no case here, so the same group keeps the turn.
            case 15:
                if(!pieces[selectedPiece].reachedGoal)
                    pieces[selectedPiece].advance();
                if(pieces[selectedPiece].stuck)
                    resolveCollision(selectedPiece);
                if(rolling)
                    rollDice();//投掷骰子
                if(diceAtRest){
                    switch(moveKind){
                        case 2:
                            if(pieceSelected){
                                pieceSelected = false;
                                selectedPiece+=4;
                                selectedPiece %= 16;
                                canMove = false;
                                turnPhase++;
                                if(turnPhase>10) turnPhase = 7;
                            }
                            break;
                        case 3:
                            if(canMove){
                                if(pieces[selectedPiece].stuck){
                                    // The win check runs before the rotation, so winner is taken
                                    // from the group that just moved.
                                    if(isGroupFull(selectedPiece)){
                                        previousState = state;
                                        setState((byte) 17);
                                        winner = (byte) (selectedPiece/4);
                                        System.out.println((selectedPiece/4) + "胜利");
                                    }
                                    selectedPiece+=4;
                                    selectedPiece %= 16;
                                    canMove = false;
                                    System.out.println(selectedPiece + "我在走了吗? ");
                                    turnPhase++;
                                    if(turnPhase>10) turnPhase = 7;
                                }
                            }
                            break;
                        case 4:
                            if(canMove){
                                if(pieces[selectedPiece].stuck){
                                    if(isGroupFull(selectedPiece)){
                                        previousState = state;
                                        setState((byte) 17);
                                        winner = (byte) (selectedPiece/4);
                                        System.out.println((selectedPiece/4) + "胜利");
                                    }
                                    selectedPiece+=4;
                                    selectedPiece %= 16;
                                    canMove = false;
                                    turnPhase++;
                                    if(turnPhase>10) turnPhase = 7;
                                }
                            }
                            break;
                    }
                }
                break;
            case 16:
                advancePanel();
                advanceChallenge();
                break;
            case 21:
                advanceRace();
                break;
            case 22:
                // The "begin" banner stays up for 31 frames, then the opponent's speech screen
                // (23) follows.
                animTimer++;
                if(animTimer > 30) {
                    setState((byte) 23);
                    animTimer = 0;
                }
                break;
            case 23:
                advanceBoyAnim();
                break;
            case 24:
                // Thirty-one frames of banner, then the bar rises 2 px per frame to 40 (20
                // frames), then play starts in the screen chosen by mode. The speech animation
                // fields are cleared here as well.
                animTimer++;
                if(animTimer > 30) {
                    if(slideOffset < 40) {
                        slideOffset += 2;
                        break;
                    }
                    if(mode == 0) {
                        setState((byte) 6);
                    } else if(mode == 1) {
                        setState((byte) 15);
                    }
                    boyDone = false;
                    boyClip = 0;
                    boyFrame = 0;
                    animTimer = 0;
                }
                break;
            case 26:
                advanceEffect();
                break;
            case 29:
                animateTitle();
                break;
        }
    }

    /**
     * Draws the title: white background, then the logo once titleShown is set, and the name entry
     * or sound question once nameDone is set. Four columns of planes, 68 px apart, fly down from
     * the top and up from the bottom by scrollOffset. A second wave follows 345 px behind, each
     * plane trailing 13 segments spaced 25 px.
     */
    private void paintTitle(Graphics g){
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(titleShown)
            g.drawImage(loadCachedImage("GCDI"), screenWidth>>1,(screenHeight>>1)-(loadCachedImage("GCDI").getHeight()>>1), Graphics.HCENTER|Graphics.TOP);
        if(nameDone){
            if(playerName.equals("")){paintNameInput(g);}
            else {
                paintMessage(g,"是/否开启游戏声音?");
            }
        }
        for(int i=0; i<4; i++){
            drawImageClipped( loadCachedImage("GCFJ"), 0, 0, 34+i*68, scrollOffset, 17, 35,  g);
            drawImageClipped( loadCachedImage("GCFJ"), 0, 35, 0+i*68, scrollOffset, 17, 35,  g);
            drawImageClipped( loadCachedImage("GCFJ"), 0, 70, 17+i*68, screenHeight-scrollOffset, 17, 35,  g);
            drawImageClipped( loadCachedImage("GCFJ"), 0, 105, 51+i*68, screenHeight-scrollOffset, 17, 35,  g);
            drawImageClipped( loadCachedImage("GCFJ"), 36, 0, 34+i*68, scrollOffset-350+5, 17, 35,  g);
            drawImageClipped( loadCachedImage("GCFJ"), 36, 35, 0+i*68, scrollOffset-350+5, 17, 35,  g);
            drawImageClipped( loadCachedImage("GCFJ"), 36, 70, 17+i*68, screenHeight-scrollOffset+350-5, 17, 35,  g);
            drawImageClipped( loadCachedImage("GCFJ"), 36, 105, 51+i*68, screenHeight-scrollOffset+350-5, 17, 35,  g);
        }
        for(int k=0; k<4; k++){
            for(int j=0; j<13; j++) {
                drawImageClipped( loadCachedImage("GCFJ"), 18, 0, 34+k*68, scrollOffset-25-j*25, 17, 25,  g);
                drawImageClipped( loadCachedImage("GCFJ"), 18, 35, 0+k*68, scrollOffset-25-j*25, 17, 25,  g);
                drawImageClipped( loadCachedImage("GCFJ"), 18, 80, 17+k*68, screenHeight-scrollOffset+25+10+j*25, 17, 25,  g);
                drawImageClipped( loadCachedImage("GCFJ"), 18, 115, 51+k*68, screenHeight-scrollOffset+25+10+j*25, 17, 25,  g);
            }
        }
    }

    /**
     * scrollOffset grows by 5 per frame, so it hits 345 exactly on frame 69. The first pass shows
     * the logo and the second enables the prompt.
     */
    private void animateTitle(){
        scrollOffset += 5;
        if(scrollOffset == 345){
            if(!titleShown) titleShown = true;
            else nameDone = true;
        }
        // At 725 the title leads to name entry if no name exists, or to the sound question
        // otherwise. Before nameDone is set, it sleeps 2000 ms on the update thread and replays
        // the scroll.
        if(scrollOffset>=725){
            if(nameDone){
                if(playerName.equals("")) setState((byte) 28);
                else setState((byte) 12);
                scrollOffset = 0;
                return;
            }
            try {
                Thread.sleep(2000L);
                scrollOffset=0;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The glyph sheet has 18 glyphs of 8 × 14 px per row. With alignRight the name ends at x,
     * otherwise it is centred on x. For example, a 5-letter name centred at 141 starts at 121.
     */
    private void paintNameLetters(Graphics g,String name,int x,int y,boolean alignRight) {
        // Indexes are rebuilt from the name on every paint, so the array always matches the name's
        // current length.
        nameIndexes = new int[name.length()];
        for (int i = 0; i < name.length(); i++) {nameIndexes[i] = letterIndex(name,i);}
        if (alignRight) {
            for (int j = 0; j < nameIndexes.length; j++) {
                drawImageClipped( loadCachedImage("inputNameNum"), (nameIndexes[j])%18*8, (nameIndexes[j])/18*14, x-nameIndexes.length*8+j*8, y, 8, 14,  g);
            }
            return;
        }
        for (int k = 0; k < nameIndexes.length; k++) {
            drawImageClipped( loadCachedImage("inputNameNum"), (nameIndexes[k])%18*8, (nameIndexes[k])/18*14, x-(nameIndexes.length*8/2)+k*8, y, 8, 14,  g);
        }
    }

    /**
     * Maps a to z to 0..25, '1' to '9' to 26..34 and '0' to 35, matching the glyph order in the
     * name sheet. Any other character gives -1, which paintNameLetters turns into source x -8, row
     * 0.
     */
    private static int letterIndex(String name,int index) {
        int result = -1;
        if (name.charAt(index) == 'a') result = 0;
        if (name.charAt(index) == 'b') result = 1;
        if (name.charAt(index) == 'c') result = 2;
        if (name.charAt(index) == 'd') result = 3;
        if (name.charAt(index) == 'e') result = 4;
        if (name.charAt(index) == 'f') result = 5;
        if (name.charAt(index) == 'g') result = 6;
        if (name.charAt(index) == 'h') result = 7;
        if (name.charAt(index) == 'i') result = 8;
        if (name.charAt(index) == 'j') result = 9;
        if (name.charAt(index) == 'k') result = 10;
        if (name.charAt(index) == 'l') result = 11;
        if (name.charAt(index) == 'm') result = 12;
        if (name.charAt(index) == 'n') result = 13;
        if (name.charAt(index) == 'o') result = 14;
        if (name.charAt(index) == 'p') result = 15;
        if (name.charAt(index) == 'q') result = 16;
        if (name.charAt(index) == 'r') result = 17;
        if (name.charAt(index) == 's') result = 18;
        if (name.charAt(index) == 't') result = 19;
        if (name.charAt(index) == 'u') result = 20;
        if (name.charAt(index) == 'v') result = 21;
        if (name.charAt(index) == 'w') result = 22;
        if (name.charAt(index) == 'x') result = 23;
        if (name.charAt(index) == 'y') result = 24;
        if (name.charAt(index) == 'z') result = 25;
        if (name.charAt(index) == '1') result = 26;
        if (name.charAt(index) == '2') result = 27;
        if (name.charAt(index) == '3') result = 28;
        if (name.charAt(index) == '4') result = 29;
        if (name.charAt(index) == '5') result = 30;
        if (name.charAt(index) == '6') result = 31;
        if (name.charAt(index) == '7') result = 32;
        if (name.charAt(index) == '8') result = 33;
        if (name.charAt(index) == '9') result = 34;
        if (name.charAt(index) == '0') result = 35;
        return result;
    }

    private void paintNameInput(Graphics g){
        // The input box is drawn centred at x = screenWidth/2, y 143, over the name-entry
        // background.
        g.drawImage(loadCachedImage("inputNameDi"), 0, 0, 0);
        textInput.drawInput(g, screenWidth>>1, 143,playerName,false);
    }

    /**
     * Every key first goes through T9Input.applyKey with 5 as its length argument. -7 confirms a
     * non-empty name, moves to the sound question and saves. An empty name shows an error Alert
     * and stays here. -6 quits.
     */
    private void handleNameKey(int key){
        playerName = textInput.applyKey(key,playerName,5,false);
        if(key == -7){
            if(playerName.equals("")){
                Alert alert = new Alert("提示", "昵称不能为空", null,AlertType.ERROR);
                GameMIDlet.display.setCurrent(alert);
                return;
            }
            setState((byte) 12);
            saveGame();
            return;
        }
        if(key == -6){
            GameMIDlet.quit();
        }
    }

    private void paintEffect(Graphics g){
        // The 29-px frames sit side by side in the "c4" sheet, so frame n starts at x = 29n.
        drawImageClipped( loadCachedImage("c4"), effectFrame*29, 0, effectX, effectY, 29, 39,  g);
    }

    /**
     * Each of the 10 effect frames lasts three updates, 30 in all, then play resumes in the state
     * saved by resolveCollision.
     */
    private void advanceEffect(){
        effectTimer++;
        if(effectTimer % 3 == 0) effectFrame++;
        if(effectFrame == 10){
            effectFrame = 0;
            effectTimer = 0;
            setState(previousState);
        }
    }

    /**
     * The introduction card is centred 40 px above the middle. Its text is a 194 × 58 row of
     * "helpIntroduceTxt" chosen by introPage, drawn 5 px in and 90 px down.
     */
    private void paintIntroduce(Graphics g){
        int introX = (screenWidth>>1) - (loadCachedImage("helpIntroduce").getWidth()>>1);
        int introY = (screenHeight>>1)-(loadCachedImage("helpIntroduce").getHeight()>>1)  -40;
        g.drawImage(loadCachedImage("helpIntroduce"), introX,introY, 0);
        switch (introPage) {
            case 0:
                drawImageClipped( loadCachedImage("helpIntroduceTxt"), 0, 0, introX+5, introY+90, 194, 58,  g);
                break;
            case 1:
                drawImageClipped( loadCachedImage("helpIntroduceTxt"), 0, 58, introX+5, introY+90, 194, 58,  g);
                break;
            case 2:
                drawImageClipped( loadCachedImage("helpIntroduceTxt"), 0, 116, introX+5, introY+90, 194, 58,  g);
                break;
            case 3:
                drawImageClipped( loadCachedImage("helpIntroduceTxt"), 0, 174, introX+5, introY+90, 194, 58,  g);
                break;
            case 4:
                drawImageClipped( loadCachedImage("helpIntroduceTxt"), 0, 232, introX+5, introY+90, 194, 58,  g);
                break;
        }
    }

    /**
     * Any key closes the page and returns to the board with pageTurned set. The key on the last
     * page marks the introduction done and saves it, so it is not shown again.
     */
    private void nextIntro(){
        setState((byte) 6);
        pageTurned = true;
        if(introPage < 4 ) introPage++;
        else {
            introDone = true;
            saveGame();
        }
    }

    /**
     * Shows the opponent's portrait and two text lines from the "dh" sheet. The first line is
     * shown whole. The second starts one 18-px row further per boyFrame, drawn 16 px lower and
     * clipped to boyClip pixels so it appears to be typed.
     */
    private void paintBoy(Graphics g){
        if(!boyDone){
            drawImageClipped( loadCachedImage("boy"), selectedBoy*77, 0, 0, 255, 77, 63,  g);
            switch(selectedBoy){
                case 0:
                    drawImageClipped( loadCachedImage("dh"), 0, 54, 73, 287, 146, 18,  g);
                    drawImageClipped( loadCachedImage("dh"), 0, 72+boyFrame*18, 73, 287+16, boyClip, 18,  g);
                    break;
                case 1:
                    drawImageClipped( loadCachedImage("dh"), 0, 0, 73, 287, 146, 18,  g);
                    drawImageClipped( loadCachedImage("dh"), 0, 18+boyFrame*18, 73, 287+16, boyClip, 18,  g);
                    break;
                case 2:
                    drawImageClipped( loadCachedImage("dh"), 0, 108, 73, 287, 146, 17,  g);
                    drawImageClipped( loadCachedImage("dh"), 0, 126+boyFrame*18, 73, 287+16, boyClip, 18,  g);
                    break;
                case 3:
                    drawImageClipped( loadCachedImage("dh"), 0, 198, 73, 287, 146, 17,  g);
                    drawImageClipped( loadCachedImage("dh"), 0, 215+boyFrame*18, 73, 287+16, boyClip, 18,  g);
                    break;
                case 4:
                    drawImageClipped( loadCachedImage("dh"), 0, 287, 73, 287, 146, 17,  g);
                    drawImageClipped( loadCachedImage("dh"), 0, 305+boyFrame*18, 73, 287+16, boyClip, 18,  g);
                    break;
                case 5:
                    drawImageClipped( loadCachedImage("dh"), 0, 340, 73, 287, 146, 17,  g);
                    drawImageClipped( loadCachedImage("dh"), 0, 358+boyFrame*18, 73, 287+16, boyClip, 18,  g);
                    break;
            }
        }
    }

    /**
     * boyClip grows 4 px per update to 180 (45 updates per line), then the next line starts. After
     * `frames` lines, the bar rises to 40 and the challenge board opens. For example, 2 lines take
     * 90 updates.
     */
    private void advanceBoyWalk(int frames){
        if(!boyDone){
            boyClip += 4;
            if(boyClip >= 180){
                boyFrame++;
                boyClip = 0;
            }
            if(boyFrame >= frames){
                boyDone = true;
            }
        }else{
            if(slideOffset < 40){
                slideOffset += 2;
                return;
            }
            setState((byte) 16);
            boyDone = false;
            boyClip = 0;
            boyFrame = 0;
        }
    }

    /**
     * Number of speech lines per opponent. It must match the rows each opponent has in the "dh"
     * sheet.
     */
    private void advanceBoyAnim(){
        switch(selectedBoy){
            case 0:advanceBoyWalk(2);
                break;
            case 1:advanceBoyWalk(2);
                break;
            case 2:advanceBoyWalk(4);
                break;
            case 3:advanceBoyWalk(4);
                break;
            case 4:advanceBoyWalk(2);
                break;
            case 5:advanceBoyWalk(5);
                break;
        }
    }

    /**
     * Versus screen: two background strips scroll in opposite directions, the opponent portrait
     * enters from the left and the player's from the right, and a bar fills from x 50. Names
     * appear once both portraits are placed.
     */
    private void paintRace(Graphics g){
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(loadCachedImage("vs_xing"), 0, 145, 0);
        g.drawImage(loadCachedImage("vs_di"), 240-scrollX, 47,  0);
        g.drawImage(loadCachedImage("vs_di"), 480-scrollX2, 47, 0);
        g.drawImage(loadCachedImage("vs_di"), -240+scrollX, 189, 0);
        g.drawImage(loadCachedImage("vs_di"), -480+scrollX2, 189, 0);

        drawImageClipped( loadCachedImage("boy"), selectedBoy*77, 0, -77+portraitX, 47, 77, 63,  g);
        g.drawImage(loadCachedImage("myboy"), screenWidth-portraitX-10, 189, 0);

        g.drawImage(loadCachedImage("vs_jdt"), 49, 296, 0);
        g.setColor(255, 255, 255);
        g.fillRect(50, 297, progressWidth, 4);
        if(portraitsPlaced){
            paintNameLetters(g, playerName, 30+playerName.length()*8, 260, true);
            switch(selectedBoy){
                case 0:
                    drawImageClipped( loadCachedImage("name"), 100, 0, 155, 117, 57, 14,  g);
                    break;
                case 1 :
                    drawImageClipped( loadCachedImage("name"), 29, 0, 150, 117, 71, 14,  g);
                    break;
                case 2 :
                    drawImageClipped( loadCachedImage("name"), 157, 0, 150, 117, 57, 14,  g);
                    break;
                case 3 :
                    drawImageClipped( loadCachedImage("name"), 0, 14, 150, 117, 57, 14,  g);
                    break;
                case 4 :
                    drawImageClipped( loadCachedImage("name"), 57, 14, 150, 117, 57, 14,  g);
                    break;
                case 5 :
                    drawImageClipped( loadCachedImage("name"), 115, 14, 150, 117, 57, 14,  g);
                    break;
            }
        }
    }

    /**
     * Strips move 20 px per frame. The first wrap of scrollX at 480 (24 frames) lets the portraits
     * slide in 20 px per frame up to 220. The bar then grows 2 px per frame until it reaches 150
     * after 75 frames, and the banner state 22 opens with every race field reset.
     */
    private void advanceRace(){
        scrollX += 20;
        scrollX2 += 20;
        if(scrollX >= 480) {
            scrollX = 0;
            scrollDone = true;
        }
        if(scrollX2 >= 720) scrollX2 = 240;
        if(scrollDone){
            if(portraitX < 220) portraitX += 20;
            else portraitsPlaced = true;
        }
        if(portraitsPlaced){
            if(progressWidth < 150-1){
                progressWidth += 2;
            }else{
                setState((byte) 22);
                animTimer = 0;
                scrollX = 0;
                scrollX2 = 0;
                portraitX = 0;
                progressWidth = 0;
                scrollDone = false;
                portraitsPlaced = false;
            }
        }
    }

    /**
     * The locked-opponent notice is visible 16 frames out of every 20.
     */
    private void paintBlink(Graphics g){
        animTimer++;
        animTimer %= 20;
        if(animTimer <= 15) g.drawImage(loadCachedImage("jg"), 12, 230, 0);
    }

    private void paintSubMenu(Graphics g){
        g.drawImage(loadCachedImage("subMenu"), (screenWidth>>1) - (loadCachedImage("subMenu").getWidth()>>1), (screenHeight>>1) - (loadCachedImage("subMenu").getHeight()>>1), 0);
        // The cursor sits on a 2 × 2 grid: entry 0 at (40,128), 1 at (130,128), 2 at (40,164), 3
        // at (130,164).
        drawImageClipped( loadCachedImage("menu"), 0, 70, 40+(menuIndex%2)*90, 128+(menuIndex/2)*36, 17, 20,  g);
        if(helpOpen) paintHelp(g);
    }

    /**
     * Sub-menu over the board. Entry 0 resumes, 1 opens help, 2 abandons the game back to the main
     * menu with every token and turn field cleared, and 3 quits. While help is open, the arrows
     * turn its pages and -7 closes it.
     */
    private void handleSubMenuKey(int key){
        switch(key){
            case -7:
                if(!helpOpen){
                    setState(previousState);
                    return;
                }
                helpOpen = false;
                helpPage = 0;
                return;
            case -6:
            case -5:
                if(!helpOpen){
                    if(menuIndex == 0){
                        setState(previousState);
                    }else if(menuIndex == 1){
                        helpOpen = true;
                    }else if(menuIndex == 2){
                        setState((byte) 3);
                        for(int i=0;i<pieces.length;i++){
                            pieces[i].reset();
                            pieces[i].reachedGoal = false;
                            pieces[i].stuck = false;
                            pieces[i].enterable = false;
                            pieces[i].onShortcut = false;
                            pieces[i].launched = false;
                            pieces[i].reversed = false;
                            pieces[i].homeIndex = 0;
                            pieces[i].cycle = 0;
                        }
                        resetGame();
                    } else if(menuIndex == 3){
                        GameMIDlet.quit();
                    }
                }
                return;
            case -4:
            case -2:
                if(!helpOpen){
                    if(menuIndex < 3) menuIndex++;
                    else menuIndex = 0;
                }
                else {if(helpPage < 2) helpPage++;}
                return;
            case -3:
            case -1:
                if(!helpOpen){
                    if(menuIndex > 0) menuIndex--;
                    else menuIndex = 3;
                }
                else {if(helpPage > 0) helpPage--;}
                return;
        }
    }

    /**
     * Player group 0 gets the banner at sheet row 42, and every other winner the one at row 0.
     */
    private void paintWinLose(Graphics g){
        if(winner == 0){
            drawImageClipped( loadCachedImage("winOrLose"), 0, 42, (screenWidth>>1)-89, (screenHeight>>1)-21, 178, 42,  g);
        }
        else{
            drawImageClipped( loadCachedImage("winOrLose"), 0, 0, (screenWidth>>1)-89, (screenHeight>>1)-21, 178, 42,  g);
        }
    }

    /**
     * Any of -7, -6 or -5 leaves the result screen. A challenge won by group 0 raises
     * levelProgress, capped at 10, and saves before returning to opponent choice. Other games
     * return to the main menu. Both paths clear the tokens and turn state.
     */
    private void handleEndKey(int key){
        switch(key){
            case -7:
            case -6:
            case -5:
                if(previousState == 16){
                    setState((byte) 11);
                    if(winner ==0){
                        if(levelProgress<10) levelProgress++;
                        saveGame();
                    }
                    for(int i=0;i<pieces.length;i++){
                        pieces[i].reset();
                        pieces[i].reachedGoal = false;
                        pieces[i].stuck = false;
                        pieces[i].enterable = false;
                        pieces[i].onShortcut = false;
                        pieces[i].launched = false;
                        pieces[i].reversed = false;
                        pieces[i].homeIndex = 0;
                        pieces[i].cycle = 0;
                    }
                }else{
                    setState((byte) 3);
                    for(int i=0;i<pieces.length;i++){
                        pieces[i].reset();
                        pieces[i].reachedGoal = false;
                        pieces[i].stuck = false;
                        pieces[i].enterable = false;
                        pieces[i].onShortcut = false;
                        pieces[i].launched = false;
                        pieces[i].reversed = false;
                        pieces[i].homeIndex = 0;
                        pieces[i].cycle = 0;
                    }
                }
                resetGame();
                return;
        }
    }

    /**
     * Keys of the challenge board. These are the same rules as state 6: -7 toggles the item panel,
     * -6 opens the sub-menu, -5 rolls or commits, and the arrows pick a piece or an item face.
     */
    private void handleChallengeKey(int key){
        switch(key){
            case -7:
                if(turnPhase == 7) panelOpen = !panelOpen;
                return;
            case -6:
                if(panelOffset == 0){
                    previousState = state;
                    setState((byte) 18);
                    menuIndex = 0;
                }
                return;
            case -5:
                if(panelOffset == 0){
                    if(turnPhase == 7 && diceAtRest) {
                        if(!pieceSelected){
                            rollOffset = 0;
                            diceAtRest = false;
                            rolling = true;
                            pieceSelected = true;
                            hideDice = true;
                            return;
                        }
                        if(pieces[selectedPiece].launched){
                            pieces[selectedPiece].limit += diceValue+1;
                            pieces[selectedPiece].enterable = true;
                            if(diceValue+1!=6)
                                canMove = true;
                        }else if(diceValue+1==6){
                            pieces[selectedPiece].launch();
                            pieces[selectedPiece].enterable = true;
                        }
                        pieceSelected = false;
                        showHighlight = false;
                    }
                }else if(panelOffset == 104){
                    if(bestScores[diceIndex]<diceLimit){
                        forcedRoll = true;
                        panelOffset = 0;
                        panelOpen = false;
                        bestScores[diceIndex]++;
                        dice.setCount(bestScores[diceIndex]);
                        rollOffset = 0;
                        diceAtRest = false;
                        rolling = true;
                        pieceSelected = true;
                        hideDice = true;
                        dice.show();
                        return;
                    }
                    previousState = state;
                    setState((byte) 31);
                }
                return;
            case -4:
            case -2:
                if(panelOffset == 0){
                    if(pieceSelected){
                        int i;
                        for(i=0; i<4; i++){
                            selectedPiece++;
                            if(selectedPiece>3) selectedPiece=0;
                            if(!pieces[selectedPiece].reachedGoal && (pieces[selectedPiece].launched || diceValue==5)) break; // 棋子在棋盘上或等于5点（可以起飞）
                        }
                        if(i>3) selectedPiece = 0;
                    }
                }else if(panelOffset == 104){
                    if(diceIndex<5) diceIndex++;
                    else diceIndex = 0;
                }
                return;
            case -3:
            case -1:
                if(panelOffset == 0){
                    if(pieceSelected){
                        int i;
                        for(i=0; i<4; i++){
                            selectedPiece--;
                            if(selectedPiece<0) selectedPiece=3;
                            if(!pieces[selectedPiece].reachedGoal && (pieces[selectedPiece].launched || diceValue==5)) break; // 棋子在棋盘上或等于5点（可以起飞）
                        }
                        if(i>3) selectedPiece = 0;
                    }
                }else if(panelOffset == 104){
                    if(diceIndex>0) diceIndex--;
                    else diceIndex = 5;
                }
                return;
        }
    }

    /**
     * Hot-seat keys act on the group whose turn it is, found from selectedPiece, with no item
     * panel.
     */
    private void handleHotSeatKey(int key){
        int group;
        switch(key){
            case -6:
                previousState = state;
                setState((byte) 18);
                menuIndex = 0;
                return;
            case -5:
                if(diceAtRest){
                    if(!pieceSelected){
                        rollOffset = 0;
                        diceAtRest = false;
                        rolling = true;
                        pieceSelected = true;
                        hideDice = true;
                        return;
                    }
                    if(pieces[selectedPiece].launched){
                        pieces[selectedPiece].limit += diceValue+1;
                        pieces[selectedPiece].enterable = true;
                        if(diceValue+1!=6)
                            canMove = true;
                    }else if(diceValue+1==6){
                        pieces[selectedPiece].launch();
                        pieces[selectedPiece].enterable = true;
                    }
                    pieceSelected = false;
                    showHighlight = false;
                }
                return;
            case -4:
            case -2:
                group = selectedPiece/4;
                // i starts at the group number, so this runs 4 + 3·group steps. That cycles the
                // four pieces at least once and stops at the first piece that is unfinished and
                // either launched or on a six.
                for(int i=group; i< group*4+4; i++){
                    selectedPiece++;
                    if(selectedPiece>group*4+3) selectedPiece=(byte) (group*4);
                    if(!pieces[selectedPiece].reachedGoal && (pieces[selectedPiece].launched || diceValue==5)) return;
                }
                return;
            case -3:
            case -1:
                group = selectedPiece/4;
                for(int i=group; i< group*4+4; i++){
                    selectedPiece--;
                    if(selectedPiece<group*4) selectedPiece=(byte) (group*4+3);
                    if(!pieces[selectedPiece].reachedGoal && (pieces[selectedPiece].launched || diceValue==5)) return;
                }
                return;
        }
    }

    /**
     * Per-frame logic of the challenge board. It matches the single game's update but has no
     * introduction pages. The last computer group depends on selectedBoy: with 0 play returns to
     * the player after group 1, with 1 after group 2, and otherwise after group 3.
     */
    private void advanceChallenge(){
        if(!pieces[selectedPiece].reachedGoal)
            pieces[selectedPiece].advance();//走棋
        else if(isGroupFull(selectedPiece)){
            previousState = state;
            setState((byte) 17);
            winner = (byte) (selectedPiece/4);
            System.out.println((selectedPiece/4) + "胜利");
        }
        if(pieces[selectedPiece].stuck)
            resolveCollision(selectedPiece);
        if(rolling)
            rollDice();//投掷骰子
        switch (turnPhase) {
        case 7:
            if(diceAtRest){
                switch(moveKind){
                    // Nothing could move: the player's turn passes as soon as the throw lands.
                    case 2:
                        if(pieceSelected){
                            turnPhase = 8;
                            waitingRoll = false;
                        }
                        break;
                    case 3:
                        if(canMove){
                            if(pieces[selectedPiece].stuck){
                                turnPhase = 8;
                                waitingRoll = false;
                            }
                        }
                        break;
                    case 4:
                        if(canMove){
                            if(pieces[selectedPiece].stuck){
                                turnPhase = 8;
                                waitingRoll = false;
                            }
                        }
                        break;
                }
            }
            return;
        // Phases 8..10 are computer groups 1..3. With waitingRoll false, pauseTurn starts the
        // roll. Once the dice lands and diceAtRest is back, moveCandidates runs exactly once,
        // guarded by moveMade.
        case 8:
            if(!waitingRoll){
                pauseTurn();
            }
            else{
                if(diceAtRest){
                    switch(moveKind){
                        case 1:
                            if(!moveMade){
                                moveCandidates(1);
                                return;
                            }
                            if(pendingMove)
                                if(pieces[selectedPiece].stuck){
                                    waitingRoll = false;
                                    pendingMove = false;
                                    moveMade = false;
                                }
                            break;
                        case 2:
                            // With opponent 0 only groups 0 and 1 take part, so the turn returns
                            // to the player here.
                            if(selectedBoy == 0){
                                turnPhase = 7;
                                pieceSelected = false;
                                canMove = false;
                                waitingRoll = false;
                            }
                            else{
                                turnPhase = 9;
                                pieceSelected = false;
                                canMove = false;
                                waitingRoll = false;
                            }
                            break;
                        case 3:
                            if(!moveMade){
                                moveCandidates(1);
                                return;
                            }
                            if(pendingMove)
                                if(pieces[selectedPiece].stuck){
                                    if(selectedBoy == 0){
                                        turnPhase = 7;
                                        waitingRoll = false;
                                        pieceSelected = false;
                                        canMove = false;
                                        moveMade = false;
                                    }
                                    else{
                                        turnPhase = 9;
                                        waitingRoll = false;
                                        pieceSelected = false;
                                        canMove = false;
                                        moveMade = false;
                                    }
                                }
                            break;
                        case 4:
                            if(!moveMade){
                                moveCandidates(1);
                                return;
                            }
                            if(pendingMove)
                                if(pieces[selectedPiece].stuck){
                                    if(selectedBoy == 0){
                                        turnPhase = 7;
                                        waitingRoll = false;
                                        pieceSelected = false;
                                        canMove = false;
                                        moveMade = false;
                                    }
                                    else{
                                        turnPhase = 9;
                                        waitingRoll = false;
                                        pieceSelected = false;
                                        canMove = false;
                                        moveMade = false;
                                    }
                                }
                            break;
                    }
                }
            }
            return;
        case 9:
            if(!waitingRoll){
                pauseTurn();
            }
            else{
                if(diceAtRest){
                    switch(moveKind){
                        case 1:
                            if(!moveMade){
                                moveCandidates(2);
                                return;
                            }
                            if(pendingMove)
                                if(pieces[selectedPiece].stuck){
                                    waitingRoll = false;
                                    pendingMove = false;
                                    moveMade = false;
                                }
                            break;
                        case 2:
                            // With opponent 1, group 2 is the last to play before the player.
                            if(selectedBoy == 1){
                                turnPhase = 7;
                                pieceSelected = false;
                                canMove = false;
                                moveMade = false;
                                waitingRoll = false;
                            }
                            else{
                                turnPhase = 10;
                                pieceSelected = false;
                                canMove = false;
                                waitingRoll = false;
                            }
                            break;
                        case 3:
                            if(!moveMade){
                                moveCandidates(2);
                                return;
                            }
                            if(pendingMove)
                                if(pieces[selectedPiece].stuck){
                                    if(selectedBoy == 1){
                                        turnPhase = 7;
                                        waitingRoll = false;
                                        pieceSelected = false;
                                        canMove = false;
                                        moveMade = false;
                                    }
                                    else{
                                        turnPhase = 10;
                                        waitingRoll = false;
                                        pieceSelected = false;
                                        canMove = false;
                                        moveMade = false;
                                    }
                                }
                            break;
                        case 4:
                            if(!moveMade){
                                moveCandidates(2);
                                return;
                            }
                            if(pendingMove)
                                if(pieces[selectedPiece].stuck){
                                    if(selectedBoy == 1){
                                        turnPhase = 7;
                                        waitingRoll = false;
                                        pieceSelected = false;
                                        canMove = false;
                                        moveMade = false;
                                    }
                                    else{
                                        turnPhase = 10;
                                        waitingRoll = false;
                                        pieceSelected = false;
                                        canMove = false;
                                        moveMade = false;
                                    }
                                }
                            break;
                    }
                }
            }
            return;
        case 10:
            if(!waitingRoll)
                pauseTurn();
            else{
                if(diceAtRest){
                    switch(moveKind){
                        case 1:
                            if(!moveMade){
                                moveCandidates(3);
                                return;
                            }
                            if(pendingMove)
                                if(pieces[selectedPiece].stuck){
                                    waitingRoll = false;
                                    pendingMove = false;
                                    moveMade = false;
                                }
                            break;
                        case 2:
                            turnPhase = 7;
                            pieceSelected = false;
                            canMove = false;
                            waitingRoll = false;
                            break;
                        case 3:
                            if(!moveMade){
                                moveCandidates(3);
                                return;
                            }
                            if(pendingMove)
                                if(pieces[selectedPiece].stuck){
                                    turnPhase = 7;
                                    waitingRoll = false;
                                    pieceSelected = false;
                                    canMove = false;
                                    moveMade = false;
                                }
                            break;
                        case 4:
                            if(!moveMade){
                                moveCandidates(3);
                                return;
                            }
                            if(pendingMove)
                                if(pieces[selectedPiece].stuck){
                                    turnPhase = 7;
                                    waitingRoll = false;
                                    pieceSelected = false;
                                    canMove = false;
                                    moveMade = false;
                                }
                            break;
                    }
                }
            }
            return;
        }
    }

    /**
     * -5 applies the highlighted entry: 0 plays the background music and 1 stops it. -7 returns to
     * the main menu.
     */
    private void handleSoundKey(int key){
        switch(key){
            case -7:
                setState((byte) 3);
                return;
            case -5:
                if(musicIndex == 0){
                    playMusic("musce_bg");
                    return;
                }
                if(musicIndex == 1){
                    stopMusic();
                }
                return;
            case -4:
            case -2:
                if(musicIndex < 1) musicIndex++;
                else musicIndex = 0;
                return;
            case -3:
            case -1:
                if(musicIndex > 0) musicIndex--;
                else musicIndex = 1;
                return;
        }
    }

    // 电脑方自动选择要走的棋子
    private void moveCandidates(int group){
        // group is the computer group being played, 1..3, as passed from phases 8..10. Each
        // branch sets moveMade and pendingMove, so update stops calling here and waits for the
        // moved piece's stuck flag.
        boolean launched = false;
        boolean matched = false;
        boolean moved = false;
        if(diceValue+1 == 6){
            for(int i=group*4; i<(group+1)*4; i++){
                if(pieces[i].reachedGoal || pieces[i].launched)
                    continue;
                pieces[i].launch();
                pieces[i].enterable = true;
                moveMade = true;
                pendingMove = true;
                launched = true;
                moved = true;
                matched = true;
                break;
            }
            // No piece was left to launch, so the six is spent moving one.
            if(!launched){
                for(int i=group*4; i<(group+1)*4; i++){
                    selectedPiece = (byte) i;
                    if(pieces[i].reachedGoal || pieces[i].homeIndex != 6)
                        continue;
                    pieces[selectedPiece].limit += diceValue+1;
                    pieces[selectedPiece].enterable = true;
                    moveMade = true;
                    pendingMove = true;
                    moved = true;
                    matched = true;
                    break;
                }
            }
            if(!matched){
                for(int i=group*4; i<(group+1)*4; i++){
                    selectedPiece = (byte) i;
                    if(pieces[i].reachedGoal || !hasOpponentAt(i))
                        continue;
                    pieces[selectedPiece].limit += diceValue+1;
                    pieces[selectedPiece].enterable = true;
                    moveMade = true;
                    pendingMove = true;
                    moved = true;
                    break;
                }
            }
            if(!moved){
                // Only runs the random pick if the group has an unfinished piece. If all four have
                // reached the goal, nothing is moved and moveMade stays false.
                int i = group*4;
                while(true){
                    if(i >= (group+1)*4)
                        return;
                    selectedPiece = (byte) i;
                    if(!pieces[i].reachedGoal)
                        break;
                    i++;
                }
                // countMovablePieces fills candidateIndexes for selectedPiece's group, which is
                // this group after the loop. For example, with 3 candidates nextInt()%3 is in
                // -2..2 and its absolute value picks entry 0..2.
                selectedPiece = (byte) candidateIndexes[Math.abs((new Random()).nextInt()%countMovablePieces())];
                pieces[selectedPiece].limit += diceValue+1;
                pieces[selectedPiece].enterable = true;
                moveMade = true;
                pendingMove = true;
            }
            return;
        }

        // The order without a six: a piece whose homeIndex equals the face (diceValue + 1), else a
        // launched piece that lands on an opponent, else a random movable piece.
        for(int i=group*4; i<(group+1)*4; i++){
            selectedPiece = (byte) i;
            if(pieces[i].reachedGoal || pieces[i].homeIndex != diceValue+1)
                continue;
            pieces[selectedPiece].limit += diceValue+1;
            pieces[selectedPiece].enterable = true;
            moveMade = true;
            pendingMove = true;
            moved = true;
            matched = true;
            break;
        }

        if(!matched){
            for(int i=group*4; i<(group+1)*4; i++){
                selectedPiece = (byte) i;
                if(pieces[i].reachedGoal || !pieces[i].launched || !hasOpponentAt(i))
                    continue;
                pieces[selectedPiece].limit += diceValue+1;
                pieces[selectedPiece].enterable = true;
                moveMade = true;
                pendingMove = true;
                moved = true;
                break;
            }
        }

        // Random fallback. It needs one unfinished piece whose homeIndex differs from the face,
        // then picks among all launched pieces no matter which i passed.
        if(!moved){
            for(int i=group*4; i<(group+1)*4; i++){
                selectedPiece = (byte) i;
                if(pieces[i].reachedGoal || pieces[i].homeIndex == diceValue+1)
                    continue;
                selectedPiece = (byte) candidateIndexes[Math.abs((new Random()).nextInt()%countMovablePieces())];
                pieces[selectedPiece].limit += diceValue+1;
                pieces[selectedPiece].enterable = true;
                moveMade = true;
                pendingMove = true;
                return;
            }
        }
    }

    /**
     * The cursor y is 108 + 68·musicIndex, so it lines up with the two entries drawn at y 110 and
     * 178.
     */
    private void paintSoundScreen(Graphics g){
        g.drawImage(loadCachedImage("about_di"), 0, 0, 0);
        drawImageClipped( loadCachedImage("about"), 0, 22, (screenWidth>>1)-(81>>1), 4, 81, 22,  g);
        drawImageClipped( loadCachedImage("send"), 0, 0, (screenWidth>>1)-(56>>1), 110, 56, 14,  g);
        drawImageClipped( loadCachedImage("send"), 0, 14, (screenWidth>>1)-(56>>1), 178, 56, 14,  g);
        drawImageClipped( loadCachedImage("menu"), 0, 70, (screenWidth>>1)-(56>>1)-30, 108+( musicIndex )*68, 17, 20, g );
        g.drawImage(loadCachedImage("back"), screenWidth-loadCachedImage("back").getWidth()-5, screenHeight-loadCachedImage("back").getHeight()-5, 0);
    }

    private void paintHelp(Graphics g){
        g.drawImage(loadCachedImage("help_di"), 0, 0, 0);
        g.drawImage(loadCachedImage("back"), screenWidth-loadCachedImage("back").getWidth()-5, screenHeight-loadCachedImage("back").getHeight()-5, 0);
        // The left arrow is hidden on the first page and the right arrow on the last, matching the
        // 0..2 limits in handleHelpKey.
        if(helpPage != 0)
            drawImageClipped( loadCachedImage("menu"), 17, 70, (screenWidth>>1)-loadCachedImage("menu").getWidth()+20, 300, 17, 20,  g);
        if(helpPage != 2)
            drawImageClipped( loadCachedImage("menu"), 0, 70, (screenWidth>>1)+(loadCachedImage("menu").getWidth()>>1)+15-20, 300, 17, 20,  g);
        if(helpPage == 0) g.drawImage(loadCachedImage("help0"), 0, 0, 0);
        else if(helpPage == 1) g.drawImage(loadCachedImage("help1"), 0, 0, 0);
        else if(helpPage == 2) g.drawImage(loadCachedImage("help2"), 0, 0, 0);
    }

    private void handleHelpKey(int key){
        switch(key){
            case -7:
                setState((byte) 3);
                helpPage = 0;
                return;
            case -4:
            case -2:
                if(helpPage < 2) helpPage++;
                return;
            case -3:
            case -1:
                if(helpPage > 0) helpPage--;
                return;
        }
    }

    private static void paintLogo(Graphics g){
        g.drawImage(loadCachedImage("logo0"), (screenWidth>>1) - (loadCachedImage("logo0").getWidth()>>1), (screenHeight>>1) - (loadCachedImage("logo0").getHeight()>>1), 0);
    }

    /**
     * Full-screen black prompt with the question centred, "是" in the bottom-left corner and "否" in
     * the bottom-right, so they sit over the keys that handleMusicKey reads.
     */
    private static void paintMessage(Graphics g,String text){
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(messageFont);
        g.drawString(text,screenWidth>>1, screenHeight>>1, Graphics.HCENTER|Graphics.TOP);
        g.drawString("是",0, screenHeight-messageFont.getHeight(), 0);
        g.drawString("否",screenWidth-messageFont.stringWidth("否"), screenHeight-messageFont.getHeight(), 0);
    }

    /**
     * Either answer, -6 to play music or -7 to stop it, moves on to the introduction scroll. Other
     * keys are ignored.
     */
    private void handleMusicKey(int key){
        switch(key){
            case -7:
                stopMusic();
                break;
            case -6:
                playMusic("musce_bg");
                break;
            default:
                return;
        }
        setState((byte) 13);
    }

    /**
     * The story text scrolls up by introTimer. The player's name is drawn twice at fixed points in
     * it: right-aligned to end at x 43 on its first line, and centred at x 141 46 px lower. The
     * frame images are drawn last so they cover text scrolled past the edges.
     */
    private void paintIntroScroll(Graphics g){
        g.setColor(0);
        g.fillRect(0, 0,screenWidth, screenHeight);
        g.drawImage(loadCachedImage("introduceTxt"), 0, (screenHeight-loadCachedImage("introduce2").getHeight()) - introTimer, 0);
        paintNameLetters(g,playerName,43,(screenHeight-loadCachedImage("introduce2").getHeight()) - introTimer+1,true);
        paintNameLetters(g,playerName,141,(screenHeight-loadCachedImage("introduce2").getHeight()) - introTimer+1+46,false);
        g.drawImage(loadCachedImage("introduce1"), 0, 0, 0);
        g.drawImage(loadCachedImage("introduce2"), 0, screenHeight-loadCachedImage("introduce2").getHeight(), 0);
    }

    /**
     * Entries 2, 3 and 4 open sound, help and quit directly.
     */
    private void handleMainMenuKey(int key){
        switch(key){
            case -5:
                // Entries 0 and 1 go through the plane transition (state 5), and transitionTarget
                // remembers which screen comes after it.
                switch(menuSelection){
                    case 0:
                        transitionTarget = menuSelection;
                        setState((byte) 5);
                        return;
                    case 1:
                        transitionTarget = menuSelection;
                        setState((byte) 5);
                        return;
                    case 2:
                        setState((byte) 19);
                        return;
                    case 3:
                        setState((byte) 4);
                        return;
                    case 4:
                        GameMIDlet.quit();
                        return;
                }
                return;
            case -4:
            case -2:
                if(menuSelection < 4) menuSelection++;
                else menuSelection = 0;
                return;
            case -3:
            case -1:
                if(menuSelection > 0) menuSelection--;
                else menuSelection = 4;
                return;
        }
    }

    private void paintMenu(Graphics g){
        g.drawImage(loadCachedImage("menu_bg"), 0, 0, 0);
        drawImageClipped( loadCachedImage("menu"), 0, menuSelection*14, (screenWidth>>1)-(loadCachedImage("menu").getWidth()>>1), 272, 57, 14,  g);
        drawImageClipped( loadCachedImage("menu"), 17, 70, (screenWidth>>1)-(loadCachedImage("menu").getWidth()), 270, 17, 20,  g);
        drawImageClipped( loadCachedImage("menu"), 0, 70, (screenWidth>>1)+(loadCachedImage("menu").getWidth()>>1)+15, 270, 17, 20, g );
        // Each strip is revealed only inside a narrow clip that advanceSlide moves across it. The
        // clip is not reset here.
        g.setClip(1+sweepX, 167, 50, 11);
        g.drawImage(loadCachedImage("baitiao"), 1, 167, 0);
        g.setClip(29+sweepX2-10,191,10,24);
        g.drawImage(loadCachedImage("fly_txt"), 29, 191, 0);
        g.setClip(29+sweepX3-10,215,10,42);
        g.drawImage(loadCachedImage("fly_txt"), 29, 191, 0);
    }

    /**
     * A narrow clip sweeps across each strip 20 px per frame, one strip after another. The
     * sweep then rests for 60 frames and restarts.
     */
    private void advanceSlide(){
        if(sweepX < 256) sweepX += 20;
        else if(sweepX2 < 183) sweepX2 += 20;
        else if(sweepX3 < 183){
            sweepX3 += 20;
            animTimer = 0;
        }
        else{
            animTimer++;
            if(animTimer<60) return;
            sweepX = 0;
            sweepX2 = 0;
            sweepX3 = 0;
            animTimer = 0;
        }
    }

    /**
     * The screen that comes next is drawn behind while the menu slides away under the passing
     * plane.
     */
    private void paintPlaneTransition(Graphics g){
        if(transitionTarget == 1) g.drawImage(loadCachedImage("boyOpt"), 0, 0, 0);
        else
        if(transitionTarget == 0) g.drawImage(loadCachedImage("ms_di"), 0, 0, 0);
        g.drawImage(loadCachedImage("menu_bg"), menuOffset, 0, 0);
        drawImageClipped( loadCachedImage("menu"), 0, menuSelection*14, (screenWidth>>1)-(loadCachedImage("menu").getWidth()>>1)+menuOffset, 272, 57, 14,  g);
        drawImageClipped( loadCachedImage("menu"), 17, 70, (screenWidth>>1)-(loadCachedImage("menu").getWidth())+menuOffset, 270, 17, 20,  g);
        drawImageClipped( loadCachedImage("menu"), 0, 70, (screenWidth>>1)+(loadCachedImage("menu").getWidth()>>1)+15+menuOffset, 270, 17, 20, g );
        g.drawImage(loadCachedImage("plane_gc"), screenWidth+planeX, 0, 0);
    }

    /**
     * The plane moves 10 px per frame from the right edge. Once it is 193 px in (frame 20), the
     * menu also slides 10 px per frame until it is a full screen-width off, which takes 24 more
     * frames on a 240-px screen. Then the chosen screen opens and both offsets reset.
     */
    private void advancePlaneTransition(){
        planeX -= 10 ;
        if(planeX <= -193) menuOffset -=10;
        if(menuOffset <= -screenWidth){
            if(transitionTarget == 1) setState((byte) 11);
            else
            if(transitionTarget == 0) setState((byte) 14);
            else return;
            planeX =0;
            menuOffset = 0;
        }
    }

    /**
     * The frame around the selected mode blinks, visible 6 frames of 10. Rows are 82 px apart.
     */
    private void paintModeChoice(Graphics g){
        g.drawImage(loadCachedImage("ms_di"), 0, 0, 0);
        animTimer++;
        animTimer %= 10;
        if(animTimer<=5)
            g.drawImage(loadCachedImage("ms_kuang"), 0, 88 + ((mode*82)), 0);
        drawImageClipped( loadCachedImage("menu"), 17, 70, 182, 104 + ((mode*82)), 17, 20,  g);
    }

    /**
     * Confirming a mode starts the 70-second timer and clears the item counts. Mode 0 also rewinds
     * the introduction pages. Both modes go through the banner state 24.
     */
    private void handleModeKey(int key){
        switch(key){
            case -7:
                setState((byte) 3);
                return;
            case -6:
            case -5:
                lastTimeMillis = System.currentTimeMillis();
                for(int i=0; i<bestScores.length; i++) bestScores[i] = 0;
                diceIndex = 0;
                if(mode == 0){
                    setState((byte) 24);
                    animTimer = 0;
                    introDone = false;
                    introPage = 0;
                }else
                if(mode == 1){
                    setState((byte) 24);
                    animTimer = 0;
                }
                return;
            case -4:
            case -2:
                if(mode < 1) mode++;
                else mode = 0;
                return;
            case -3:
            case -1:
                if(mode > 0) mode--;
                else mode = 1;
                return;
        }
    }

    /**
     * Opponents 0 and 1 are always drawn unlocked. Opponent 2 needs levelProgress above 0,
     * opponent 3 above 1, and opponents 4 and 5 above 2. Locked ones use the "boy1" sheet. The
     * arrow sits on the upper row for picks 0..2 and 82 px lower for 3..5.
     */
    private void paintBoyChoice(Graphics g){
        g.drawImage(loadCachedImage("boyOpt"), 0, 0, 0);
        drawImageClipped( loadCachedImage("boy"), 0, 0, 4, 76, 77, 63,  g);
        drawImageClipped( loadCachedImage("boy"), 77, 0, 81, 76, 77, 63,  g);
        drawImageClipped( loadCachedImage(levelProgress>0? "boy": "boy1"), 2*77, 0, 158, 76, 77, 63,  g);
        drawImageClipped( loadCachedImage(levelProgress>1? "boy": "boy1"), 3*77, 0, 4, 158, 77, 63,  g);
        drawImageClipped( loadCachedImage(levelProgress>2? "boy": "boy1"), 4*77, 0, 81, 158, 77, 63,  g);
        drawImageClipped( loadCachedImage(levelProgress>2? "boy": "boy1"), 5*77, 0,158, 158, 77, 63,  g);
        if(selectedBoy < 3) g.drawImage(loadCachedImage("arrowhead"), 30 + (selectedBoy%3)*77, 62, 0);
        else g.drawImage(loadCachedImage("arrowhead"), 30 + (selectedBoy%3)*77, 62+(77+5), 0);
        if(state == 20) return;
        switch(selectedBoy){
            case 0:
                g.drawImage(loadCachedImage("js0"), 4, 230, 0);
                drawImageClipped( loadCachedImage("name"), 129, 0, 4, 230, 28, 14,  g);
                break;
            case 1 :
                g.drawImage(loadCachedImage("js1"), 4, 230, 0);
                drawImageClipped( loadCachedImage("name"), 71, 0, 4, 230, 29, 14,  g);
                break;
            case 2 :
                g.drawImage(loadCachedImage("js2"), 4, 230, 0);
                drawImageClipped( loadCachedImage("name"), 185, 0, 4, 230, 29, 14,  g);
                break;
            case 3 :
                g.drawImage(loadCachedImage("js3"), 4, 230, 0);
                drawImageClipped( loadCachedImage("name"), 0, 14, 4, 230, 57, 14,  g);
                break;
            case 4 :
                g.drawImage(loadCachedImage("js4"), 4, 230, 0);
                drawImageClipped( loadCachedImage("name"), 85, 14, 4, 230, 30, 14,  g);
                break;
            case 5 :
                g.drawImage(loadCachedImage("js5"), 4, 230, 0);
                drawImageClipped( loadCachedImage("name"), 115, 14, 4, 230, 28, 14,  g);
                break;
        }
    }

    /**
     * Picks an opponent and starts a challenge. The first start is free. Later starts require the
     * code query to return 102, and otherwise open the SMS screen with dialogKind 1.
     */
    private void handleMenuKey(int key){
        switch(key){
            case -7:
                setState((byte) 3);
                return;
            case -6:
            case -5:
                // A locked pick only shows the notice (20) and starts no challenge.
                if(selectedBoy-levelProgress>=1){
                    setState((byte) 20);
                    return;
                }
                // dialogKind is set before the check, so a redirected start shows the challenge
                // prompt.
                dialogKind = 1;
                if(sentCount != 0 && Platform.queryCode() != 102){
                    setState((byte) 30);
                    return;
                }
                sentCount++;
                dice.start();
                mode = 2;
                for(int i=0; i<bestScores.length; i++) bestScores[i] = 0;
                diceIndex = 0;
                if(selectedBoy-levelProgress>=1) setState((byte) 20);
                else setState((byte) 21);
                return;
            case -4:
            case -2:
                // Navigation only reaches opponents up to levelProgress + 1 while levelProgress is
                // 4 or less. For example, levelProgress 1 cycles 0, 1, 2.
                if(levelProgress <= 4){
                    if(selectedBoy < levelProgress+1) selectedBoy++;
                    else selectedBoy = 0;
                }else
                if(selectedBoy < 5) selectedBoy++;
                else selectedBoy = 0;
                return;
            case -3:
            case -1:
                if(levelProgress <= 4){
                    if(selectedBoy > 0) selectedBoy--;
                    else selectedBoy =(byte)(levelProgress+1);
                }else
                if(selectedBoy > 0) selectedBoy--;
                else selectedBoy =5;
                return;
        }
    }

    /**
     * Draws the whole board: map, rising bar, name box, flashing roll prompt, selection highlight,
     * tokens with flames, turn arrow, current opponent portrait, idle dice and item panel. Several
     * parts advance animTimer as they draw.
     */
    private void paintGameMap(Graphics g){
        g.drawImage(loadCachedImage("gameMap"), 0, 0, 0);
        g.drawImage(loadCachedImage("di"), 0, 320 - slideOffset, 0);
        g.drawImage(loadCachedImage("menuTxt"), 6, 332 - slideOffset, 0);
        if(mode != 1){
            g.drawImage(loadCachedImage("nameKuang"), 0, 192, 0);
            paintNameLetters(g,playerName,loadCachedImage("nameKuang").getWidth()>>1,193,false);
            drawImageClipped( loadCachedImage("daoju"), 0, 17, screenWidth-29, 320 + loadCachedImage("di").getHeight() -17 - slideOffset-2, 29, 17,  g);
        }

        // The flashing prompt at the board centre marks a turn where the human can roll. In
        // hot-seat that is every turn, and otherwise only phase 7.
        if(!pieceSelected){
            if(state == 15){
                animTimer++;
                if(animTimer > 120)
                    animTimer = 0;
                if(animTimer % 5 == 0) {
                    flashFrame++;
                    flashFrame %= 2;
                }
                drawImageClipped( loadCachedImage("flsOpt"), flashFrame*24, 0, 109, 126, 24, 24,  g);
            }else if((state == 6 || state == 16) && turnPhase == 7){
                animTimer++;
                if(animTimer > 120)
                    animTimer = 0;
                if(animTimer % 5 == 0) {
                    flashFrame++;
                    flashFrame %= 2;
                }
                drawImageClipped( loadCachedImage("flsOpt"), flashFrame*24, 0, 109, 126, 24, 24,  g);
            }
        }

        if(showHighlight && state != 26){
            animTimer++;
            animTimer %= 10;
            blinkFrame = animTimer<=5? (byte)0: (byte)1;
            // The 21-px highlight sits 3 px up and left of the token so it frames it.
            drawImageClipped( loadCachedImage("opt"), blinkFrame*21, 0, pieces[selectedPiece].posX-3, pieces[selectedPiece].posY-3, 21, 21,  g);
        }

        if(state == 26 || state == 16 || state == 15 || state == 6 || state == 17 || state == 18){
            for(int i=0; i<pieces.length; i++){
                if(pieces[i].reachedGoal)
                    g.drawImage(loadCachedImage("star"), pieces[i].posX, pieces[i].posY, 0);
                else{
                    if(state == 16){
                        if(selectedBoy==0){
                            if(i>=8) continue;
                            // The plane sheet is a 4 × 4 grid: column is direction and row is
                            // team. Tokens of groups not in this challenge (index 8 and up for
                            // opponent 0, 12 and up for opponent 1) are skipped.
                            drawImageClipped( loadCachedImage("plane"), loadCachedImage("plane").getWidth()/4*pieces[i].direction, loadCachedImage("plane").getHeight()/4*pieces[i].team, pieces[i].posX, pieces[i].posY, loadCachedImage("plane").getWidth()/4, loadCachedImage("plane").getHeight()/4, g );
                            if(pieces[i].onShortcut)
                                paintFire(g,i);
                        }else
                        if(selectedBoy==1){
                            if(i>=12) continue;
                            drawImageClipped( loadCachedImage("plane"), loadCachedImage("plane").getWidth()/4*pieces[i].direction, loadCachedImage("plane").getHeight()/4*pieces[i].team, pieces[i].posX, pieces[i].posY, loadCachedImage("plane").getWidth()/4, loadCachedImage("plane").getHeight()/4, g );
                            if(pieces[i].onShortcut)
                                paintFire(g,i);
                        }else{
                            drawImageClipped( loadCachedImage("plane"), loadCachedImage("plane").getWidth()/4*pieces[i].direction, loadCachedImage("plane").getHeight()/4*pieces[i].team, pieces[i].posX, pieces[i].posY, loadCachedImage("plane").getWidth()/4, loadCachedImage("plane").getHeight()/4, g );
                            if(pieces[i].onShortcut)
                                paintFire(g,i);
                        }
                    }
                    else{
                        drawImageClipped( loadCachedImage("plane"), loadCachedImage("plane").getWidth()/4*pieces[i].direction, loadCachedImage("plane").getHeight()/4*pieces[i].team, pieces[i].posX, pieces[i].posY, loadCachedImage("plane").getWidth()/4, loadCachedImage("plane").getHeight()/4, g );
                        if(pieces[i].onShortcut)
                            paintFire(g,i);
                    }
                }
            }
            // The turn arrow moves 23 px per group from x 118.
            g.drawImage(loadCachedImage("arrowhead"), 118+(turnPhase-7)*23, screenHeight- loadCachedImage("di").getHeight()+12-loadCachedImage("arrowhead").getHeight(), 0);
        }
        if(state == 16){
            if(turnPhase-7==0){
                // On the player's turn the player portrait is shown. Otherwise the opponent for
                // this group is shown: for picks below 3 it is boy turnPhase - 8, and for higher
                // picks it is (selectedBoy - 3 + turnPhase - 7) mod 6, for example 3 for pick 4 in
                // phase 9.
                g.drawImage(loadCachedImage("myboy"), 38, 255,0);
            }else
            if(selectedBoy<3)
                drawImageClipped( loadCachedImage("boy"), (turnPhase-7-1)*77, 0, 38, 255, 77, 63,  g);
            else
                drawImageClipped( loadCachedImage("boy"), ((selectedBoy-3+(turnPhase-7))%6)*77, 0, 38, 255, 77, 63,  g);
        }
        // The idle dice face is drawn at (105, 122), the same spot where every throw lands.
        if(!hideDice){
            drawImageClipped(loadCachedImage("nums"), 155, 0, 105, 122, 31, 30, g);
        }
        paintPanel(g);
    }

    /**
     * The item panel rises with panelOffset. When fully open, a spinning die marks diceIndex, 17
     * px per face. Faces whose use count has reached diceLimit get the marked row from
     * "daojuNum1".
     */
    private void paintPanel(Graphics g){
        g.drawImage(loadCachedImage("daojuNum"), screenWidth-29, 320-panelOffset, 0);
        if(panelOffset == 104)
            drawImageClipped( loadCachedImage("xiaosaizi"), nextDiceFrame()*19, 0, screenWidth-29-20, screenHeight-90-16+  diceIndex*17, 19, 19,  g);
        for(int i=0; i<bestScores.length; i++){
            if(bestScores[i]>=diceLimit){
                drawImageClipped( loadCachedImage("daojuNum1"), 0, i*17, screenWidth-29, 319+i*17-panelOffset, 29, 17, g);
            }
        }
    }

    /**
     * Moves 8 px per frame, 0 to 104 in 13 frames. Both ends are multiples of 8, so the key
     * handlers' exact tests on 0 and 104 are reached.
     */
    private void advancePanel(){
        if(panelOpen){
            if(panelOffset < 104){
                panelOffset += 8;
            }
        }
        else{
            if(panelOffset > 0){
                panelOffset -= 8;
            }
        }
    }

    /**
     * Each group's flame is drawn on the side matching its flight direction: horizontal 25 × 13
     * frames for groups 0 and 2, vertical 13 × 25 for groups 1 and 3. animTimer cycles 0..3.
     */
    private void paintFire(Graphics g,int i){
        int group = i/4;
        animTimer++;
        animTimer %= 4;
        switch(group){
            case 0:
                drawImageClipped( loadCachedImage("fire0"), animTimer*25, 0, pieces[i].posX-25, pieces[i].posY, 25, 13,  g);
                break;
            case 1:
                drawImageClipped( loadCachedImage("fire1"), 0, animTimer*25, pieces[i].posX, pieces[i].posY-25, 13, 25,  g);
                break;
            case 2:
                drawImageClipped( loadCachedImage("fire2"), animTimer*25, 0, pieces[i].posX+15, pieces[i].posY, 25, 13,  g);
                break;
            case 3:
                drawImageClipped( loadCachedImage("fire3"), 0, animTimer*25, pieces[i].posX, pieces[i].posY+15, 13, 25,  g);
                break;
        }
    }

    /**
     * True if a token of another group, with both step values below 50, has a limit equal to this
     * token's limit plus the face. For example, limit 10 with diceValue 2 looks for a limit of 13.
     */
    private boolean hasOpponentAt(int i){
        boolean found = false;
        int group = i/4;
        for(int k=0; k<pieces.length; k++){
            if(k/4 != group && pieces[k].step<50 && pieces[i].step<50 && pieces[i].limit + diceValue+1 == pieces[k].limit)
                found = true;
        }
        return found;
    }

    /**
     * Every token of another group on the same pixel position is sent back by reset. If two or
     * more are found, the moving token is reset as well. The effect is placed at the first hit,
     * and the effect state returns to the current state afterwards.
     */
    private void resolveCollision(int i){
        int group = i/4;
        int matches = 0;
        boolean found = false;
        for(int j=0; j<pieces.length; j++){
            if(j/4 != group && pieces[i].posX ==pieces[j].posX && pieces[i].posY == pieces[j].posY){
                if(!found){
                    effectX = pieces[i].posX-7;
                    effectY = pieces[i].posY-12;
                    found = true;
                }
                if(++matches>=2)
                    pieces[i].reset();
                pieces[j].reset();
            }
        }
        if(found){
            previousState = state;
            setState((byte) 26);
        }
    }

    /**
     * Increments and reduces modulo 9, so it returns 0..8 in turn. Each call advances it, even
     * several calls in one frame.
     */
    private byte nextDiceFrame(){
        diceFrame++;
        if(diceFrame>=120){
            diceFrame=0;
        }
        diceFrame %= 9;
        return diceFrame;
    }

    /**
     * Each group throws from its own corner. Group 0 starts at (-35, 262) and moves up-right by
     * rollOffset. At rollOffset 140 every corner's path ends at (105, 122), for example -35 + 140
     * = 105 and 262 - 140 = 122. While moving the spin sheet is shown, and once at rest the face
     * sheet.
     */
    private void paintDice(Graphics g){
        Image img;
        int sx;
        int sy;
        int x;
        int y;
        switch (turnPhase) {
            case 7:
                if(!diceAtRest){
                    img = loadCachedImage("saizi");
                    sx = 31*nextDiceFrame();
                }else{
                    img = loadCachedImage("nums");
                    sx = 31*diceValue;
                }
                sy = 0;
                x = -35 + rollOffset;
                y = 262 - rollOffset;
                break;
            case 8:
                if(!diceAtRest){
                    img = loadCachedImage("saizi");
                    sx = 31*nextDiceFrame();
                }else{
                    img = loadCachedImage("nums");
                    sx = 31*diceValue;
                }
                sy = 0;
                x = -35 + rollOffset;
                y = -18 + rollOffset;
                break;
            case 9:
                if(!diceAtRest){
                    img = loadCachedImage("saizi");
                    sx = 31*nextDiceFrame();
                }else{
                    img = loadCachedImage("nums");
                    sx = 31*diceValue;
                }
                sy = 0;
                x = 245 - rollOffset;
                y = -18 + rollOffset;
                break;
            case 10:
                if(!diceAtRest){
                    img = loadCachedImage("saizi");
                    sx = 31*nextDiceFrame();
                }else{
                    img = loadCachedImage("nums");
                    sx = 31*diceValue;
                }
                sy = 0;
                x = 245 - rollOffset;
                y = 262 - rollOffset;
                break;
            default:
                return;
        }
        drawImageClipped( img, sx, sy, x, y, 31, 30,  g );
    }

    /**
     * Sleeps 800 ms on the thread that calls update, then starts the computer group's throw.
     * waitingRoll stays true until that group's move is done.
     */
    private void pauseTurn(){
        try {
            Thread.sleep(800L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        rollOffset = 0;
        diceAtRest = false;
        rolling = true;
        waitingRoll = true;
    }

    private void rollDice(){//骰子飞行动画结束后确定点数并选择棋子
        // Fourteen steps of 10 px bring the throw to 140. The value is only set after that.
        if(rollOffset < 140){
            rollOffset += 10;
            return;
        }
        diceAtRest = true;
        if(forcedRoll){
            // An item die throws exactly the chosen face.
            diceValue = diceIndex;
            forcedRoll = false;
        } else{
            diceValue = (byte) Math.abs((new Random()).nextInt()%6);
        }
        // Picks the piece the throw applies to: in hot-seat from the group in selectedPiece, on
        // the other boards from turnPhase. countMovablePieces below reads that group.
        if(state != 6 && state != 16) {
            if(state == 15) {
                selectGroup(selectedPiece/4);
            }
        }else{
            switch (turnPhase) {
                case 7:
                    selectGroup(0);
                    break;
                case 8:
                    selectGroup(1);
                    break;
                case 9:
                    selectGroup(2);
                    break;
                case 10:
                    selectGroup(3);
                    break;
            }
        }

        // The classification below drives update and advanceChallenge. moveKind 1 is a six, 2
        // means no piece can move, 3 means exactly one can, and 4 means several can.
        byte movable = countMovablePieces();
        if(diceValue == 5){
            showHighlight = true;
            moveKind = 1;
        }else
        if(movable == 0){
            moveKind = 2;
            showHighlight = false;
        }else
        if(movable == 1){
            showHighlight = true;
            moveKind = 3;
        }else
        {
            moveKind = 4;
            showHighlight = true;
        }
        rolling = false;
    }

    /**
     * Counts the pieces in selectedPiece's group that have been launched and have not reached
     * the goal. It writes their indexes into candidateIndexes[0..count-1]. Entries past the count
     * keep values from earlier calls.
     */
    private byte countMovablePieces(){
        byte count = 0;
        for(int i=(selectedPiece/4)*4; i<(selectedPiece/4)*4+4; i++){
            if(pieces[i].launched && !pieces[i].reachedGoal){
                count++;
                candidateIndexes[count-1] = i;
            }
        }
        return count;
    }

    /**
     * Takes a group number, 0..3. On a six it takes the first unfinished piece. Otherwise it takes
     * the first unfinished launched piece. If neither exists, selectedPiece stays on
     * the group's first index, for example 8 for group 2.
     */
    private void selectGroup(int group){
        // Starts from the group's first index so a group with no choice still points inside
        // itself.
        selectedPiece = (byte) (group*4) ;
        for(int i=group*4; i<group*4+4; i++){
            if(!pieces[i].reachedGoal){
                if(diceValue+1==6){
                    selectedPiece = (byte) i;
                    return;
                }
                if(pieces[i].launched){
                    selectedPiece = (byte) i;
                    return;
                }
            }
        }
    }

    /**
     * True only when all four tokens of the given piece's group have reached the goal.
     */
    private boolean isGroupFull(byte piece){
        for(int i=(piece/4)*4; i<(piece/4)*4+4; i++){
            if(!pieces[i].reachedGoal)
                return false;
        }
        return true;
    }

    /**
     * Writes the state into the "test" record. If writeState fails, the bytes already written are
     * still saved.
     */
    private void saveGame(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try{
            writeState(dos);
        }catch(IOException e){
            e.printStackTrace();
        }
        SaveStore saveStore = new SaveStore("test");
        saveStore.save(baos.toByteArray());
        saveStore.close();
    }

    /**
     * An empty record leaves the defaults: levelProgress 0 and introDone false.
     */
    private void loadGame(){
        SaveStore saveStore = new SaveStore("test");
        if(!saveStore.isEmpty()){
            byte[] gameData = saveStore.load();
            ByteArrayInputStream bais = new ByteArrayInputStream(gameData);
            DataInputStream dis = new DataInputStream(bais);
            try{
                readState(dis);
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        saveStore.close();
    }

    /**
     * Field order must match readState: one byte of levelProgress, then the introDone boolean.
     */
    private void writeState(DataOutputStream dos) throws IOException{
        dos.writeByte(levelProgress);
        dos.writeBoolean(introDone);
    }

    private void readState(DataInputStream dis) throws IOException{
        levelProgress = dis.readByte();
        introDone = dis.readBoolean();
    }

    /**
     * Entry points for the worker threads started by the SMS key handlers, so the storage call
     * runs off the key and paint thread.
     */
    public static void startWork(GameScreen screen){
        screen.chooseSmsResult();
    }

    public static void startWorkAlt(GameScreen screen){
        screen.chooseSmsResultByCode();
    }
}
