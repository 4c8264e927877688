/*
 * Runs a timed grid-answer game in one activity whose screen is picked by an integer state: 0
 * title, 1 stage select, 2 reset, 3 play, 4 pause, 5 score animation, 6 result, 7 re-entry of
 * answers after the result, 8 stamp card, and -1 once destroyed. setState swaps the layout under
 * vgApp, rebinds buttons through bindButtons, and saves stage records and stamps when a run ends.
 * onClick, dispatchKeyEvent and onTouchEvent read the state and move between states through
 * goToState. A Handler ticks every 50 ms to update the countdown, refresh the grid views and
 * advance the score animation. The shared Question session holds the grid, cursor and zoom; digit
 * input, swipes and pinches change it, and it is carried through the saved-instance bundle when
 * the activity is recreated.
 */
package net.jaldelia.android.hmas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jaldelia.android.ads.AdManager;
import net.jaldelia.android.hmas.game.Question;
import net.jaldelia.android.hmas.game.SoundPlayer;
import net.jaldelia.android.hmas.game.StageRecord;
import net.jaldelia.android.hmas.game.StampCard;
import net.jaldelia.android.hmas.view.HMasFront;
import net.jaldelia.android.hmas.view.HMasLeft;
import net.jaldelia.android.hmas.view.HMasTop;
import net.jaldelia.android.hmas.view.HMasView;

/**
 * One instance listens to every button; handlers tell buttons apart by view id and act according
 * to the current state.
 */
public class GameActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Entry n holds 10 to the power n for n from 0 to 6, so digit counts used as indices must keep
     * each index within 6.
     */
    public static final int[] POWERS_OF_TEN = new int[] {1, 10, 100, 1000, 10000, 100000, 1000000};

    /**
     * Indexed by session type, in the same order as the operator numbers 0, 1 and 2 that btnAdd,
     * btnSub and btnMul pass to Question.
     */
    private static final int[] SELECT_LAYOUTS =
    new int[] {R.layout.select_plus, R.layout.select_minus, R.layout.select_batsu};
    
    public static final int[] BACKGROUNDS =
    new int[] {R.drawable.background_plus, R.drawable.background_minus, R.drawable.background_kake};
    
    /**
     * Indexed by month minus one, with the month from 1 to 12 taken from the stamp card.
     */
    private static final int[] STAMP_MONTH_NAMES = new int[] {
        R.string.stamp_month1, R.string.stamp_month2, R.string.stamp_month3, R.string.stamp_month4,
        R.string.stamp_month5, R.string.stamp_month6, R.string.stamp_month7, R.string.stamp_month8,
        R.string.stamp_month9, R.string.stamp_month10, R.string.stamp_month11, R.string.stamp_month12
    };
    
    /**
     * One record per stage of the current type; rebuilt on entering state 1 and on restore,
     * indexed by session.getIndex() when a run ends, which may replace that entry.
     */
    private StageRecord[] stages;
    /**
     * Loaded in onCreate before the first state change, because state 8 reads it straight away.
     */
    private StampCard stamps;
    
    /** 現在の状態. */
    private int state;
    /** 問題. */
    private Question session;
    /** 効果音プレイヤ. */
    private SoundPlayer soundPlayer;
    /** 次のフレーム処理時刻. */
    private long nextFrameTime;
    /** ピンチ操作の指間隔. */
    private float pinchDistance;
    /** アドのセットアップ */
    private AdManager adManager;
    
    /** ステージ表示欄ID. */
    private List<Integer> stageTextIds = new ArrayList<Integer>();
    /** ステージ選択ボタンID. */
    private List<Integer> stageButtonIds = new ArrayList<Integer>();
    
    /**
     * Last countdown shown as mm:ss; rewritten on each tick in states 3 and 4.
     */
    private String remainingText = "--:--";
    /**
     * Cleared on every layout swap and set again by refreshViews from whatever vwScene the current
     * layout holds.
     */
    private View sceneView = null;
    /**
     * Built with no arguments, so it runs on the thread that creates the activity; message 1 is
     * the frame tick and posts the next one, and message 2 asks for a state change with the target
     * in arg1.
     */
    private final Handler frameHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // After onDestroy sets the state to -1 the tick returns without posting another
            // message, which ends the frame loop.
            if( state==-1 ) {
                return;
            } else if( msg.what == 1 ) {
                /* 次のフレーム処理をセットする。 */
                // 更新
                //
                if( state==5 ) {
                    // In state 5 the score view advances one animation step per tick; when it
                    // reports that it has stopped, the result screen is shown.
                    HMasFront score = (HMasFront)findViewById(R.id.vwFront);
                    score.advance();
                    score.invalidate();
                    if( !score.isRunning() ) {
                        goToState(6);
                    }
                }
                if( state==7 ) {
                    refreshViews();
                }
                // The countdown is redrawn in pause state 4 as well as in play; for example 125
                // remaining seconds show as 02:05, and once the time is over the end sound plays
                // and scoring starts.
                if( state==3 || state==4 ) {
                    int rSeconds = session.getRemainingSeconds();
                    remainingText = String.format("%02d:%02d", (rSeconds/60), (rSeconds%60));
                    ((TextView)findViewById(R.id.question_remain)).setText(remainingText);
                    refreshViews();
                    
                    if( session.isTimeOver() ) {
                        playEffect(SoundPlayer.SoundEffect.END);
                        goToState(5);
                    }
                }
                // フレームを登録
                { {
                    // Frames go out on a fixed 50 ms grid: if nextFrameTime is 1000 and now is
                    // 1020 the grid has fallen behind, so this frame goes to 1070 and the next to
                    // 1120; if it is 1070 and now is 1060 the frame keeps 1070, so late ticks
                    // cause no drift.
                    Message nextMsg = obtainMessage(1);
                    long currTime = SystemClock.uptimeMillis();
                    if (nextFrameTime < currTime) {
                        nextFrameTime = currTime + 50L;
                    }
                    sendMessageAtTime(nextMsg, nextFrameTime);
                    nextFrameTime += 50L;
                } }
            } else if( msg.what == 2 ) {
                // 状態遷移依頼を処理する。
                goToState(msg.arg1);
            }
        }
    };
    
    /**
     * Cached sizes where 0 means not yet computed; state 2 zeroes both so a new stage with other
     * digit counts gets new sizes.
     */
    private float answerTextSize = 0;
    private float countTextSize = 0;
    
    /** Gets the text size fitting the largest answer. @return text size */
    public float getAnswerTextSize() {
        // The widest answer is all nines: for a plus sum the bound is one more digit than the
        // longer operand (digits 2 and 1 give 999), for minus it is the longer operand's width
        // (99), and for batsu it is the digits of both factors added (2 and 1 give 999).
        if( answerTextSize==0 ) {
            int answer;
            
            switch( session.getType() ) {
            case Question.PLUS:
                answer = POWERS_OF_TEN[Math.max(session.digitH, session.digitV)+1] - 1;
                break;
                
            case Question.MINUS:
                answer = POWERS_OF_TEN[Math.max(session.digitH, session.digitV)] - 1;
                break;
                
            case Question.BATSU:
                answer = POWERS_OF_TEN[session.digitH]*POWERS_OF_TEN[session.digitV] - 1;
                break;
                
            default:
                throw new IllegalStateException("type="+session.getType());
            }
            
            answerTextSize = fitTextSize(Integer.toString(answer));
        }
        return answerTextSize;
    }
    
    /** Gets the text size fitting the largest count. @return text size */
    public float getCountTextSize() {
        if( countTextSize==0 ) {
            // The widest row or column label is all nines in the longer operand's width, e.g.
            // digitH 2 and digitV 3 give max(100, 1000) - 1 = 999.
            int count = Math.max(POWERS_OF_TEN[session.digitH], POWERS_OF_TEN[session.digitV]) - 1;
            countTextSize = fitTextSize(Integer.toString(count));
        }
        return countTextSize;
    }
    
    /**
     * Measures the string with a default Paint and returns an ascent that fits a cell; the string
     * must not be empty, because widths[0] is read as the total.
     */
    private float fitTextSize(String string) {
        Paint paint = new Paint();
        int em = (paint.getFontMetricsInt().ascent*-1);
        float[] widths = new float[string.length()];
        paint.getTextWidths(string, widths);
        for(int idx=1; idx<widths.length; ++idx) {
            widths[0] += widths[idx];
        }
        // Rounds the summed width up with one decimal kept before truncation, e.g. 33.4 becomes
        // (334 + 9) / 10 = 34 and 33.05 becomes (330.5 + 9) truncated to 339, giving 33.
        int spacing = (int)(widths[0]*10+9)/10;
        // When the text is wider for its height than the session's spacing-to-cell ratio allows,
        // the size is scaled so that the measured width maps onto the cell size; otherwise the
        // session spacing is used as the text size.
        if( ((float)em)/spacing < session.getSpacing()/session.getCellSize() ) {
            paint.setTextSize(em*session.getCellSize()/spacing);
        } else {
            paint.setTextSize(session.getSpacing());
        }
        // Returns the ascent of the resized paint with 5% taken off as a margin.
        return (paint.getFontMetricsInt().ascent*-1) * 0.95f; // font margin
    }

    /**
     * Every transition in this class goes through here into setState.
     */
    private void goToState(int next) {
        setState(next);
    }
    
    /** 効果音を鳴らす. */
    private void playEffect(SoundPlayer.SoundEffect se) {
        if( soundPlayer!=null ) {
            soundPlayer.playEffect(se);
        }
    }
    
    private Point touchStart = null;
    private Point touchCurrent = null;
    
    /**
     * Each branch sets the state and then builds its screen; a value with no branch throws
     * IllegalStateException.
     */
    private void setState(int next) {
        // 状態ごとのレイアウトはルートに動的に差し込む。
        if( next==0 ) {
            this.state = next;
            setLayout(R.layout.title);
            bindButtons(next);
            
        } else if( next==1 ) {
            this.state = next;
            // Needs a session already set by a title button or by restore, since its type picks
            // the layout and the stage list.
            setLayout(SELECT_LAYOUTS[session.getType()]);
            stageTextIds.clear();
            stageButtonIds.clear();
            stages = StageRecord.createStages(this, session.getType());
            Resources res = getResources();
            String txtNamePrefix = res.getString(R.string.txt_txt_stage_prefix);
            String btnNamePrefix = res.getString(R.string.txt_btn_stage_prefix);
            // The start numbers come from string resources, and a non-numeric value would throw
            // NumberFormatException here.
            int txtStart = Integer.parseInt(res.getString(R.string.txt_txt_stage_start));
            int btnStart = Integer.parseInt(res.getString(R.string.txt_btn_stage_start));
            SharedPreferences prefs = StageRecord.getPrefs(this);
            for(int idx=0; idx<stages.length; ++idx) {
                stages[idx] = StageRecord.load(prefs, session.getType(), idx);
                // View ids are looked up by name: index 0 with a start of 1 looks up the prefix
                // followed by 1. The layout must contain every such id, or later lookups return
                // null.
                int txtId = res.getIdentifier(txtNamePrefix + (idx+txtStart), "id", getPackageName());
                stageTextIds.add(txtId);
                int btnId = res.getIdentifier(btnNamePrefix + (idx+btnStart), "id", getPackageName());
                stageButtonIds.add(btnId);
            }
            bindButtons(next);
            for(int idx=0; idx<stages.length; ++idx) {
                // A stage that is not cleared gets the gray button and ignores plain clicks in
                // onClick.
                if( !stages[idx].isCleared() ) {
                    Button button = (Button)findViewById(stageButtonIds.get(idx));
                    button.setBackgroundResource(R.drawable.game_select_gray_button_stateful);
                }
                // The clear time is in seconds, e.g. 75 shows as ★01:15; Integer.MAX_VALUE means
                // no recorded clear.
                String clearMark = (stages[idx].clearTime!=Integer.MAX_VALUE)
                ? String.format("★%02d:%02d", (stages[idx].clearTime/60)%60, (stages[idx].clearTime%60))
                : "　--:--";
                TextView txt = ((TextView)findViewById(stageTextIds.get(idx)));
                txt.setText(clearMark);
            }
            
        } else if( next==2 ) {
            this.state = next;
            // セッションをリセット
            countTextSize = 0;
            answerTextSize = 0;
            session.reset();
            goToState(3);
            
        } else if( next==3 || next==7 ) {
            // 数問画面
            int prevState = this.state;
            this.state = next;
            // Resuming from pause keeps the game layout and the typed answers; the buttons bound
            // on the earlier entry to state 3 stay bound, so nothing is rebound.
            if( prevState!=4 ) { // ポーズから再開するときはレイアウトを保持する
                setLayout(R.layout.game);
                bindButtons(next);
            }
            // The background is decoded anew on each entry and chosen by session type.
            Bitmap background = BitmapFactory.decodeResource(getResources(), BACKGROUNDS[session.getType()]);
            {
                ImageView bg = (ImageView)findViewById(R.id.imgBg);
                if( bg!=null) {
                    bg.setImageBitmap(background);
                }
            }
            ImageView type = (ImageView)findViewById(R.id.question_type);
            int typeIdx = session.getType();
            // The icon array follows the same type order as BACKGROUNDS.
            type.setImageResource(new int[] {R.drawable.icon_plus, R.drawable.icon_minus, R.drawable.icon_multiplied}[typeIdx]);

            if( next==3 ) {
                TextView remain = (TextView)findViewById(R.id.question_remain);
                int rSeconds = session.getRemainingSeconds();
                remain.setText(String.format("%02d:%02d", (rSeconds/60), (rSeconds%60)));
            }
            
            View pause = findViewById(R.id.vwPause);
            if( pause!=null && pause.getVisibility()==View.VISIBLE ) {
                pause.setVisibility(View.INVISIBLE);
            }
            
            // Re-entry shows the end label so the next button leads back to results, moves the
            // cursor through the session, and sets the zoom to 3.5, the upper bound the pinch code
            // keeps.
            if( next==7 ) {
                Button nextButton = (Button)findViewById(R.id.btnNext);
                nextButton.setText(getResources().getString(R.string.end_name));
                session.advanceCursor();
                session.scale = 3.5f;
                
            } else if( session.isFilled() ) {
                Button nextButton = (Button)findViewById(R.id.btnNext);
                nextButton.setText(getResources().getString(R.string.end_name));
            }
        } else if( next==4 ) {
            this.state = next;
            // The pause overlay lies over the game layout kept underneath, and only resume and
            // menu get bound.
            View pause = findViewById(R.id.vwPause);
            if( pause!=null && pause.getVisibility()!=View.VISIBLE ) {
                pause.setVisibility(View.VISIBLE);
            }
            bindButtons(next);
        } else if( next==5 ) {
            this.state = next;
            
            // Starts the score animation that the frame tick advances, then ends the session and
            // checks the answers before updateResult writes into the current stage's record.
            HMasFront score = (HMasFront)findViewById(R.id.vwFront);
            score.start();
            /* セッションを終了して成績を集計する。 */
            session.markEnd();
            session.checkAnswers();
            session.updateResult(stages[session.getIndex()]);
            /* 次のステージの解放判定 */
            StageRecord nextSaved = null;
            // The next stage is unlocked only when getRemainingCount is zero and a next stage
            // exists; if it was already cleared nextSaved becomes null, so no extra record is
            // written.
            if( session.getRemainingCount()==0 ) {
                if( session.getIndex()+1<stages.length ) {
                    nextSaved = stages[session.getIndex()+1];
                    if( !nextSaved.isCleared() ) {
                        nextSaved.markCleared();
                    } else {
                        nextSaved = null;
                    }
                }
            }
            /* スタンプを記録 */
            stamps.markToday();
            stamps.save(this);
            /* 記録を保存 */
            if( session.getGameResult()!=Question.GAME_RESULT_NORMAL ) {
                if( nextSaved!=null ) {
                    SharedPreferences prefs = StageRecord.getPrefs(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    nextSaved.saveToEditor(editor);
                    editor.commit();
                }
            } else {
                StageRecord retrySaved = new StageRecord(session);
                SharedPreferences prefs = StageRecord.getPrefs(this);
                SharedPreferences.Editor editor = prefs.edit();
                retrySaved.saveToEditor(editor);
                if( nextSaved!=null ) {
                    nextSaved.saveToEditor(editor);
                }
                editor.commit();
                stages[session.getIndex()] = retrySaved;
            }
            
        } else if( next==6 ) {
            this.state = next;
            setLayout(R.layout.result);
            bindButtons(next);
            
            Resources res = getResources();
            int result = session.getGameResult();
            // The game result picks one of three images, so it must be 0, 1 or 2; any other value
            // throws ArrayIndexOutOfBoundsException.
            int[] results = new int[] {R.drawable.fukidashi01, R.drawable.fukidashi03, R.drawable.fukidashi02};
            Bitmap resBmp = BitmapFactory.decodeResource(res, results[result]);
            ((ImageView)findViewById(R.id.result_hiscore)).setImageBitmap(resBmp);
            
            // 即時リトライ可能か？
            findViewById(R.id.btnWrong).setVisibility((session.getRemainingCount()<1) ? View.INVISIBLE : View.VISIBLE);

            TextView resultTime = ((TextView)findViewById(R.id.result_time));
            // Times are shown as m:ss with a padded second, e.g. 125 seconds gives 2:05; penalty
            // and score use the same format.
            int seconds = session.getElapsedSeconds()%60;
            int minutes = session.getElapsedSeconds()/60;
            resultTime.setText(""+minutes+":"+((seconds<10)?"0":"")+seconds);
            TextView resultPenalty = ((TextView)findViewById(R.id.result_penalty));
            seconds = session.getPenalty()%60;
            minutes = session.getPenalty()/60;
            resultPenalty.setText(""+minutes+":"+((seconds<10)?"0":"")+seconds);
            TextView resultScore = ((TextView)findViewById(R.id.result_score));
            seconds = session.getScore()%60;
            minutes = session.getScore()/60;
            resultScore.setText(""+minutes+":"+((seconds<10)?"0":"")+seconds);
            ((TextView)findViewById(R.id.result_ok)).setText(""+session.getCorrectCount());
            ((TextView)findViewById(R.id.result_ng)).setText(""+session.getRemainingCount());

        } else if( next==8 ) {
            this.state = next;
            setLayout(R.layout.stamp);
            bindButtons(next);
            updateStamp();
            
        } else {
            throw new IllegalStateException("state="+next);
        }
    }

    /**
     * Replaces only the child at index 0 of vgApp, which must already exist; other children of
     * vgApp are left in place.
     */
    private void setLayout(int id) {
        sceneView = null;
        View content = getLayoutInflater().inflate(id, null);
        ViewGroup root = (ViewGroup)findViewById(R.id.vgApp);
        root.removeViewAt(0);
        root.addView(content, 0);
    }

    /**
     * Must run after the matching layout has been inflated, or findViewById returns null and the
     * listener call throws; states 2 and 5 bind nothing.
     */
    private void bindButtons(int next) {
        if( next==0 ) {
            // タイトル
            findViewById(R.id.btnAdd).setOnClickListener(this);
            findViewById(R.id.btnSub).setOnClickListener(this);
            findViewById(R.id.btnMul).setOnClickListener(this);
            findViewById(R.id.btnStamp).setOnClickListener(this);
            findViewById(R.id.dd_link).setOnClickListener(this);
            findViewById(R.id.pp_link).setOnClickListener(this);
            
        } else if( next==1 ) {
            // ステージ選択
            for(int idx=0; idx<stageButtonIds.size(); ++idx) {
                // Each stage button gets both a click handler to start the stage and a long-click
                // handler for its record toast.
                View view = findViewById(stageButtonIds.get(idx));
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

        } else if( next==3 || next==7 ) {
            // 数問画面
            findViewById(R.id.btn0).setOnClickListener(this);
            findViewById(R.id.btn1).setOnClickListener(this);
            findViewById(R.id.btn2).setOnClickListener(this);
            findViewById(R.id.btn3).setOnClickListener(this);
            findViewById(R.id.btn4).setOnClickListener(this);
            findViewById(R.id.btn5).setOnClickListener(this);
            findViewById(R.id.btn6).setOnClickListener(this);
            findViewById(R.id.btn7).setOnClickListener(this);
            findViewById(R.id.btn8).setOnClickListener(this);
            findViewById(R.id.btn9).setOnClickListener(this);
            findViewById(R.id.btnClear).setOnClickListener(this);
            findViewById(R.id.btnNext).setOnClickListener(this);
        } else if( next==4 ) {
            // 中断
            findViewById(R.id.btnResume).setOnClickListener(this);
            findViewById(R.id.btnMenu).setOnClickListener(this);
        } else if( next==6 ) {
            // 結果
            findViewById(R.id.btnWrong).setOnClickListener(this);
            findViewById(R.id.btnToTitle).setOnClickListener(this);
        } else if( next==8 ) {
            findViewById(R.id.st_left_button).setOnClickListener(this);
            findViewById(R.id.st_right_button).setOnClickListener(this);
        }
    }
    
    /**
     * Digit entry into the cursor cell: an empty cell (-1) takes the digit; otherwise the digit is
     * appended while the value stays below the widest possible answer, or else it starts the value
     * over.
     */
    private void inputDigit(int digit) {
        if( session.inputs[session.cursorV][session.cursorH]==-1 ) {
            session.inputs[session.cursorV][session.cursorH] = digit;
        } else {
            int number;
            switch( session.getType() ) {
            case Question.PLUS:
                // 問題ごとに桁数を変える
                number = POWERS_OF_TEN[Math.max(session.digitH, session.digitV)+1];
                break;
                
            case Question.MINUS:
                number = POWERS_OF_TEN[Math.max(session.digitH, session.digitV)];
                break;
                
            case Question.BATSU:
                number = POWERS_OF_TEN[session.digitH]*POWERS_OF_TEN[session.digitV];
                break;
                
            default:
                throw new IllegalStateException("type="+session.getType());
            }
            
            // With a plus bound of 1000, 99 becomes 995 on a 5 because 990 < 1000, but 199 gives
            // 1990, which is not below 1000, so the cell is reset to 5.
            if( (session.inputs[session.cursorV][session.cursorH]*10<number) ) {
                session.inputs[session.cursorV][session.cursorH] *= 10;
                session.inputs[session.cursorV][session.cursorH] += digit;
            } else {
                session.inputs[session.cursorV][session.cursorH] = digit;
            }
        }
    }
    
    /** 広告初期化 */
    private void initAds() {
        // The config passes the ad container's view id as a string, each network's unit or key
        // from string resources, and a Y flag for each network.
        adManager = new AdManager(this);
        adManager.start(new AdManager.ConfigProvider() {
            @Override
            public Map<String, String> getConfig() {
                Map<String, String> config = new HashMap<String, String>();
                config.put("manager_view_group_ad", Integer.toString(R.id.vgAd));
                config.put("manager_ad_setting_url", getString(R.string.ad_setting));
                config.put("admob2_admob_unitId", getString(R.string.admob2_unitId));
                config.put("admob2", "Y");
                config.put("adgeneration_locationId", getString(R.string.adgeneration_locationId));
                config.put("adgeneration", "Y");
                config.put("nend_spotId", getString(R.string.nend_spotId));
                config.put("nend_apiKey", getString(R.string.nend_apiKey));
                config.put("nend", "Y");
                return config;
            }
        });
    }
    
    /** 効果音を準備する */
    private void loadSounds() {
        // Releases any earlier player first so that reloading never leaves two players holding
        // sounds.
        releaseSounds();
        soundPlayer = new SoundPlayer(this);
        soundPlayer.loadSounds();
    }
    
    /** 効果音を解放する */
    private void releaseSounds() {
        if( soundPlayer!=null ) {
            soundPlayer.release();
            soundPlayer = null;
        }
    }
    
    private void refreshViews() {
        // Each view is looked up in the current layout and skipped when absent, so this can be
        // called from any state.
        HMasView view = (HMasView)findViewById(R.id.view);
        if( view!=null ) { 
            view.refresh();
        }
        HMasLeft left = (HMasLeft)findViewById(R.id.left);
        if( left!=null ) {
            left.refresh();
        }
        HMasTop top = (HMasTop)findViewById(R.id.top);
        if( top!=null ) {
            top.refresh();
        }
        sceneView = findViewById(R.id.vwScene);
        if( sceneView!=null ) {
            sceneView.postInvalidate();
        }
    }
    
    /** スタンプカードを表示する。 */
    private void updateStamp() {
        // The card gives year and month packed as year * 100 + month, with the month in the last
        // two digits.
        final int yearMonth = stamps.getYearMonth();
        final int year = yearMonth / 100;
        final int month = yearMonth % 100;
        ((TextView)findViewById(R.id.st_year)).setText(year+getString(R.string.stamp_year));
        ((TextView)findViewById(R.id.st_month)).setText(getString(STAMP_MONTH_NAMES[month-1]));
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Rows needed are the ceiling of (days + leading blanks) / 7 with Sunday as the first
        // column: a 31-day month starting on a Saturday has 6 blanks, so (31 + 6 + 6) / 7 = 6
        // rows; a 30-day month starting on a Sunday gives (30 + 0 + 6) / 7 = 5.
        int weekCount = (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.DAY_OF_WEEK)-1) + 6) / 7;
        
        int[] weeks = new int[] {R.id.stamp_week0, R.id.stamp_week1, R.id.stamp_week2, R.id.stamp_week3, R.id.stamp_week4, R.id.stamp_week5};
        // Steps back to the Sunday on or before the first of the month, which fills the top-left
        // cell.
        calendar.add(Calendar.DAY_OF_MONTH, -(calendar.get(Calendar.DAY_OF_WEEK)-1));
        int enableColor = getResources().getColor(R.color.stamp_cell_bgcolor);
        int disableColor = getResources().getColor(R.color.stamp_empty_bgcolor);
        // Fills 6 rows of 7 cells and moves forward one day per cell in both branches, so the
        // dates stay in step; days outside the month or rows past weekCount are blanked.
        for(int week=0; week<weeks.length; ++week) {
            ViewGroup weekRow = (ViewGroup)findViewById(weeks[week]);
            for(int day=0; day<7; ++day) {
                // Each day cell holds the check image at child 0 and the date text at child 1.
                ViewGroup dayCell = (ViewGroup)weekRow.getChildAt(day);
                int cur = calendar.get(Calendar.MONTH)+1;
                int date = calendar.get(Calendar.DAY_OF_MONTH);
                if( cur==month && weekCount>week ) {
                    dayCell.setBackgroundColor(enableColor);
                    // check
                    ImageView check = (ImageView)dayCell.getChildAt(0);
                    if( stamps.isMarked(calendar) ) {
                        check.setVisibility(View.VISIBLE);
                    } else {
                        check.setVisibility(View.INVISIBLE);
                    }
                    // date text
                    ((TextView)dayCell.getChildAt(1)).setText(""+date);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    dayCell.setBackgroundColor(disableColor);
                    // check
                    ((ImageView)dayCell.getChildAt(0)).setVisibility(View.INVISIBLE);
                    // date text
                    ((TextView)dayCell.getChildAt(1)).setText("");
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
    }

    /** Gets current session. @return session */
    public Question getSession() {
        return session;
    }
    
    /** Gets current state. @return state */
    public int getState() {
        return state;
    }
    
    private void loadScreenSize() {
        WindowManager disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        screenWidth = disp.getDefaultDisplay().getWidth();
        screenHeight = disp.getDefaultDisplay().getHeight();
    }

    private int screenWidth = 0;
    private int screenHeight = 0;

    /** Gets screen-width. @return width [dot] */
    public int getScreenWidth() {
        // The screen size is fetched lazily with 0 as the not-loaded mark, and both dimensions are
        // read together.
        if( screenWidth==0 ) {
            loadScreenSize();
        }
        return screenWidth;
    }
    /** Gets screen-height. @return height [dot] */
    public int getScreenHeight() {
        if( screenHeight==0 ) {
            loadScreenSize();
        }
        return screenHeight;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // After destruction, and for any key not matched below, keys go to the default handling.
        if( state==-1 ) {
            return super.dispatchKeyEvent(event);
        } else if( state==3 && event.getKeyCode()==KeyEvent.KEYCODE_BACK ) {
            if( event.getAction()==KeyEvent.ACTION_UP ) {
                playEffect(SoundPlayer.SoundEffect.POSITIVE);
                goToState(4);
                return false;
            }
            return true;
        } else if( state==4 && event.getKeyCode()==KeyEvent.KEYCODE_BACK ) {
            if( event.getAction()==KeyEvent.ACTION_UP ) {
                playEffect(SoundPlayer.SoundEffect.NEGAIVE);
                goToState(3);
                return false;
            }
            return true;
        } else if( state==7 && event.getKeyCode()==KeyEvent.KEYCODE_BACK ) {
            if( event.getAction()==KeyEvent.ACTION_UP ) {
                playEffect(SoundPlayer.SoundEffect.NEGAIVE);
                goToState(6);
                return false;
            }
            return true;
        } else if( state==1 && event.getKeyCode()==KeyEvent.KEYCODE_BACK ) {
            if( event.getAction()==KeyEvent.ACTION_UP ) {
                playEffect(SoundPlayer.SoundEffect.POSITIVE);
                goToState(0);
                return false;
            }
            return true;
        } else if( state==6 && event.getKeyCode()==KeyEvent.KEYCODE_BACK ) {
            if( event.getAction()==KeyEvent.ACTION_UP ) {
                playEffect(SoundPlayer.SoundEffect.NEGAIVE);
                goToState(0);
                return false;
            }
            return true;
        } else if( state==8 && event.getKeyCode()==KeyEvent.KEYCODE_BACK ) {
            if( event.getAction()==KeyEvent.ACTION_UP ) {
                playEffect(SoundPlayer.SoundEffect.NEGAIVE);
                goToState(0);
                return false;
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
    
    @Override
    public void onClick(View view) {
        // Stage buttons are handled before the switch and never reach it; a click on a stage that
        // is not cleared does nothing.
        if( stageButtonIds.contains(view.getId()) ) {
            int stage = stageButtonIds.indexOf(view.getId());
            if( stages[stage].isCleared() ) {
                playEffect(SoundPlayer.SoundEffect.POSITIVE);
                String[] names = getResources().getStringArray(R.array.res_stage_names);
                // Loads the chosen stage into the session, scales it to the screen, then state 2
                // resets it and starts play.
                session.parseState(stage, stages[stage].isCleared(), names[stage]);
                session.updateScale(getScreenWidth(), getScreenHeight());
                goToState(2);
                return;
            }
        } else {
            // On the stamp card the arrow buttons move the card by one month and redraw it.
            if( state==8 ) {
                if( view.getId()==R.id.st_left_button ) {
                    stamps.prevMonth();
                    updateStamp();
                    return;
                } else if( view.getId()==R.id.st_right_button ) {
                    stamps.nextMonth();
                    updateStamp();
                    return;
                }
            }
            if( view.getId()==R.id.btnStamp ) {
                goToState(8);
                return;
            }
            
            // ボタンの種別
            // 数字キーなら押された数字+1、それ以外は0
            int keyNumber = 0;
            int keyOperator = 0;
            // The digit cases fall through on purpose: btn9 passes 10 increments and ends at 10,
            // btn0 at 1, so keyNumber - 1 is the digit and 0 means the key was not a digit.
            switch (view.getId()) {
            case R.id.btn9:
                keyNumber = keyNumber + 1;
            case R.id.btn8:
                keyNumber = keyNumber + 1;
            case R.id.btn7:
                keyNumber = keyNumber + 1;
            case R.id.btn6:
                keyNumber = keyNumber + 1;
            case R.id.btn5:
                keyNumber = keyNumber + 1;
            case R.id.btn4:
                keyNumber = keyNumber + 1;
            case R.id.btn3:
                keyNumber = keyNumber + 1;
            case R.id.btn2:
                keyNumber = keyNumber + 1;
            case R.id.btn1:
                keyNumber = keyNumber + 1;
            case R.id.btn0:
                keyNumber = keyNumber + 1;
                break;

            case R.id.btnClear:
                // Clearing only applies while answering or re-entering; in re-entry the cell is
                // emptied with no label change.
                if( state!=3 && state!=7 ) {
                    return;
                }
                
                refreshViews();
                if( state==7 ) {
                    session.inputs[session.cursorV][session.cursorH] = -1;
                    return;
                }
                
                // If the grid was full before this cell is emptied, it is no longer full, so the
                // button label goes back to next.
                boolean preCompleted = session.isFilled();
                session.inputs[session.cursorV][session.cursorH] = -1;
                if( preCompleted ) {
                    // 入力欄カーソルを'次'に。
                    Button next = (Button)findViewById(R.id.btnNext);
                    next.setText(getResources().getString(R.string.next_name));
                }
                break;
                
            case R.id.btnNext:
                // The button's label decides the action: end finishes the run or returns to
                // results, next moves the cursor, and any other label switches to state 3.
                if( state!=3 && state!=7 ) {
                    return;
                }
                
                Button next = (Button)view;
                if( next.getText().equals(getResources().getString(R.string.end_name)) ) {
                    if( state==7 ) {
                        goToState(6);
                    } else {
                        playEffect(SoundPlayer.SoundEffect.FINISH);
                        goToState(5);
                    }
                    break;
                } else if( next.getText().equals(getResources().getString(R.string.next_name)) ) {
                    // The cursor moves row by row: with 3 columns, column 2 of row 0 goes to
                    // column 0 of row 1, and the last cell stays put.
                    if( session.cursorH<session.horizontal.length-1 ) {
                        ++session.cursorH;
                    } else if( session.cursorV<session.vertical.length-1 ) {
                        session.cursorH = 0;
                        ++session.cursorV;
                    }
                    refreshViews();
                    break;
                } else {
                    playEffect(SoundPlayer.SoundEffect.NEGAIVE);
                    goToState(3);
                    break;
                }

            // These cases fall through to give operator 2 for btnMul, 1 for btnSub and 0 for
            // btnAdd, which become the new session's type.
            case R.id.btnMul:
                ++keyOperator;
            case R.id.btnSub:
                ++keyOperator;
            case R.id.btnAdd:
                playEffect(SoundPlayer.SoundEffect.POSITIVE);
                session = new Question(keyOperator);
                goToState(1);
                break;

            case R.id.btnResume:
                playEffect(SoundPlayer.SoundEffect.NEGAIVE);
                goToState(3);
                break;

            case R.id.btnMenu:
                playEffect(SoundPlayer.SoundEffect.POSITIVE);
                goToState(0);
                break;

            case R.id.btnWrong:
                playEffect(SoundPlayer.SoundEffect.POSITIVE);
                goToState(7);
                break;
                
            case R.id.btnToTitle:
                playEffect(SoundPlayer.SoundEffect.POSITIVE);
                goToState(0);
                break;

            case R.id.dd_link:
                // The link buttons open a URL from string resources in whatever app handles
                // ACTION_VIEW.
                playEffect(SoundPlayer.SoundEffect.POSITIVE);
                Uri uriUrl = Uri.parse(getResources().getString(R.string.web_url));
                startActivity(new Intent(Intent.ACTION_VIEW, uriUrl));
                break;
                
            case R.id.pp_link:
                playEffect(SoundPlayer.SoundEffect.POSITIVE);
                Uri uriUrl2 = Uri.parse(getResources().getString(R.string.pp_url));
                startActivity(new Intent(Intent.ACTION_VIEW, uriUrl2));
                break;

            default:
                break;
            }
            
            // Outside-switch
            if( keyNumber!=0 ) {
              if( state==7 ) {
                  inputDigit(keyNumber-1);
                  session.correctFlags[session.cursorV][session.cursorH] = session.isCurrentCorrect() ? 2 : 0;
              } else if( state==3 ) {
                  inputDigit(keyNumber-1);
                  refreshViews();
                  if( session.isFilled() ) {
                      // 入力欄カーソルを'次'に。
                      Button nextButton = (Button)findViewById(R.id.btnNext);
                      nextButton.setText(getResources().getString(R.string.end_name));
                  }
              }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 全画面
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.app);
        
        // 効果音を準備する
        loadSounds();
        
        // セッション復帰
        int resumeState = 0;
        // On a restore the saved state comes back, along with the session and the stage records
        // when a session existed.
        if( savedInstanceState==null ) {
            resumeState = 0;
        } else {
            resumeState = savedInstanceState.getInt("HMasActivity#state");
            if( savedInstanceState.getBoolean("HMasActivity#question_isEnable") ) {
                session = new Question(savedInstanceState);
                // The stage records are needed when a restored run finishes.
                stages = StageRecord.createStages(this, session.getType());
                for(int idx=0; idx<stages.length; ++idx) {
                    stages[idx] = StageRecord.load(StageRecord.getPrefs(this), session.getType(), idx);
                }
            }
            // A run recreated while finishing was already checked and saved, so its result follows.
            if( resumeState==5 ) {
                resumeState = 6;
            }
        }

        // スタンプカードの情報を読み込む。
        stamps = StampCard.load(this);
        
        // 初期状態へ移行する。
        // The pause overlay lies over the game layout, so that is built first.
        if( resumeState==4 ) {
            goToState(3);
        }
        goToState(resumeState);
        
        // 広告の設定
        initAds();
        
        // フレーム処理を開始する。
        Message m = frameHandler.obtainMessage(1);
        nextFrameTime = SystemClock.uptimeMillis();
        frameHandler.sendMessageAtTime(m, nextFrameTime);
    }

    @Override
    protected void onDestroy() {
        // ロック
        state = -1;
        try {
            // 広告ローテーションを停止する。
            adManager.stopRotation();
            // 広告の読み込みを停止する。
            adManager.stop();
            adManager = null;
            
            // 効果音を解放する。
            releaseSounds();
        } finally {
            // The superclass call is made even if shutting down ads or sounds throws.
            super.onDestroy();
        }
    }
    
    @Override
    protected void onPause() {
        // Pairs with onResume; both rely on the ad manager created in onCreate.
        adManager.stopRotation();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        adManager.startRotation();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are the ones onCreate reads back; the session writes its own fields only when
        // it exists.
        outState.putInt("HMasActivity#state", state);
        outState.putBoolean("HMasActivity#question_isEnable", session!=null);
        if( session!=null ) {
            session.saveState(outState);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean consumed = false;
        // A long press on a stage button shows its record: clear time as mm:ss, hits as
        // correct/total, and a percentage when the total is above 1, e.g. 18 of 20 gives 90%;
        // negative counts show as --.
        if( stageButtonIds.contains(view.getId()) ) {
            consumed = true;
            int stage = stageButtonIds.indexOf(view.getId());
            StageRecord record = stages[stage];
            Toast.makeText(this, "CLEAR TIME: "+
                    (record.clearTime==Integer.MAX_VALUE ? "--:--" : String.format("%02d:%02d", record.clearTime/60, record.clearTime%60))+
                "\nHIT: "+
                  (record.okAnswer<0 ? "--" : String.format("%02d", record.okAnswer))+"/"+
                   (record.masCount<0 ? "--" : String.format("%02d", record.masCount))+(
                    record.okAnswer>=0 && record.masCount>1 ? " "+(record.okAnswer*100/record.masCount)+"%" : ""), Toast.LENGTH_SHORT).show();
        }
        return consumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        boolean result;
        // Touch gestures apply only while answering, paused or re-entering; any other state passes
        // the event straight through.
        if( state==3 || state==4 || state==7 ) {
            if( pointerCount==1 ) {
                pinchDistance = 0;
                // A single finger records where the swipe started on the first down or move, and
                // the latest point on each event.
                if( event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE ) {
                    touchCurrent = new Point((int)event.getX(0), (int)event.getY(0));
                    if( touchStart==null ) {
                        touchStart = touchCurrent;
                    }
                } else if( event.getAction()==MotionEvent.ACTION_UP ) {
                    if( touchStart!=null ) {
                        Point touchEnd = new Point((int)event.getX(0), (int)event.getY(0));
                        
                        // 小さな移動はスワイプとみなさない
                        if( (touchStart.x-touchEnd.x)*(touchStart.x-touchEnd.x)<10*10
                                && (touchStart.y-touchEnd.y)*(touchStart.y-touchEnd.y)<10*10) {
                            // MOVE しない
                        }
                        // 横方向
                        else if( (touchStart.x-touchEnd.x)*(touchStart.x-touchEnd.x)>(touchStart.y-touchEnd.y)*(touchStart.y-touchEnd.y) ) {
                            // A leftward swipe moves the cursor forward and wraps to the start of
                            // the next row; a rightward one moves back and wraps to the end of the
                            // previous row.
                            if(touchEnd.x<touchStart.x ) {
                                if( session.cursorH<session.horizontal.length-1 ) {
                                    ++session.cursorH;
                                } else if( session.cursorV<session.vertical.length-1 ) {
                                    session.cursorH = 0;
                                    ++session.cursorV;
                                }
                            } else {
                                if( session.cursorH>0 ) {
                                    --session.cursorH;
                                } else if( session.cursorV>0 ) {
                                    session.cursorH = session.horizontal.length-1;
                                    --session.cursorV;
                                }
                            }
                        }
                        // 縦方向
                        else {
                            // Vertical swipes change only the row: upward increases cursorV and
                            // downward decreases it, with no wrap.
                            if(touchEnd.y<touchStart.y ) {
                                if( session.cursorV<session.vertical.length-1 ) {
                                    ++session.cursorV;
                                }
                            } else {
                                if( session.cursorV>0 ) {
                                    --session.cursorV;
                                }
                            }
                        }
                        touchStart = null;
                    }
                } else {
                    // Any other action drops the swipe start, so the next touch starts a new
                    // swipe.
                    touchStart = null;
                }
            } else if( 2<=pointerCount ) {
                // ピンチ操作
                touchStart = null;
                // The first two-finger event only records the finger distance as the baseline.
                if( pinchDistance<=0 ) {
                    pinchDistance = FloatMath.sqrt(
                            (event.getX(0)-event.getX(1))*(event.getX(0)-event.getX(1)) +
                            (event.getY(0)-event.getY(1))*(event.getY(0)-event.getY(1)));
                } else {
                    float distance = FloatMath.sqrt(
                            (event.getX(0)-event.getX(1))*(event.getX(0)-event.getX(1))
                            + (event.getY(0)-event.getY(1))*(event.getY(0)-event.getY(1)));
                    // A jump to under a quarter or to four times the baseline or more is not
                    // applied; the baseline is cleared and measured again on the next event.
                    if( distance<pinchDistance*0.25 || distance>=pinchDistance*4 ) {
                        pinchDistance = 0;
                    } else {
                        // Zoom goes down as the fingers spread and is clamped to between 1 and
                        // 3.5, e.g. at scale 2, a spread from 100 to 125 pixels gives 2 * 100 /
                        // 125 = 1.6.
                        float scale = session.scale * pinchDistance/distance;
                        if( scale<1 ) {
                            scale = 1f;
                        } else if( 3.5f<scale ) {
                            scale = 3.5f;
                        }
                        session.scale = scale;
                        pinchDistance = distance;
                    }
                }
            }
            // Views are refreshed after every touch in these states so that cursor and zoom
            // changes show at once.
            refreshViews();
            result = super.onTouchEvent(event);
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

}
