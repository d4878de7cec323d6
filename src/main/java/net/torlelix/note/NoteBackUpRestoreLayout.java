package net.torlelix.note;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torlelix.ui.FXProgressCircle;

/**
 * 노트북의 백업, 복원을 담당하는 레이아웃
 * <p/>
 * <pre>
 * 시작화면과, 백업/복원 진행 화면으로 구성되어 있다.
 * 1. 시작화면 : 백업/복원 시작 버튼, 백업/복원 취소 버튼
 * 2. 백업/복원 진행 화면 : 백업/복원 진행 화면
 * </pre>
 */
public class NoteBackUpRestoreLayout extends RelativeLayout implements View.OnClickListener {
    /** 레이아웃 타이틀 */
    TextView titleText;
    /** 레이아웃 상세 설명 설명 */
    TextView detailText;

    /** 시작 버튼들이 모여있는 레이아웃 */
    LinearLayout startLayout;
    /** 백업/복원 취소 버튼 */
    Button cancelButton;
    /** 백업/복원 시작 버튼 */
    Button startButton;

    /** 백업/복원시 사용될 프로그레스 서클 */
    FXProgressCircle progressCircle;
    /** 백업/복원시 현재 진행 수를 나타내는 텍스트 */
    TextView progressCountText;

    /** 백업/복원 작업이 끝난 후 확인버튼 */
    Button confirmButton;

    /** 관련 이벤트를 받기 위한 리스너 */
    private NoteBackUpRestoreListener listener;

    /** 백업 또는 복원 상태 설정 (0: 백업, 그 외: 복원) */
    private int mode = -1;

    /**
     * constructor
     */
    public NoteBackUpRestoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // inflate 시키면서 자동으로 addView 해주기
        inflate(context, R.layout.layout_note_back_up_restore, this);

        titleText = (TextView) findViewById(R.id.tv_note_back_up_restore_title);
        detailText = (TextView) findViewById(R.id.tv_note_back_up_restore_detail);

        startLayout = (LinearLayout) findViewById(R.id.btn_layout_note_back_up_restore_start);
        cancelButton = (Button) findViewById(R.id.btn_back_up_cancel);
        cancelButton.setOnClickListener(this);
        startButton = (Button) findViewById(R.id.btn_back_up_start);
        startButton.setOnClickListener(this);

        progressCircle = (FXProgressCircle) findViewById(R.id.circle_progress);
        progressCircle.setTrackColor(NoteUtils.overlayColor);
        progressCircle.setProgressColor(NoteUtils.accentColor);
        progressCircle.setBackgroundWidth((int) getResources().getDimension(R.dimen.note_data_progress_circle_rim_width));
        progressCircle.setProgressWidth((int) getResources().getDimension(R.dimen.note_data_progress_circle_rim_width));
        progressCircle.setVisibility(GONE);
        progressCountText = (TextView) findViewById(R.id.text_progress_count);

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
    }

    /**
     * 백업/복원 취소, 시작 및 확인 버튼 onclick 이벤트 제어
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_back_up_cancel:
                    if (listener != null) {
                        listener.dismiss();
                    }
                    break;

                case R.id.btn_back_up_start:
                    if (listener != null) {
                        listener.onClickStartButton(mode);
                    }
                    break;
                case R.id.btn_confirm:
                    if (listener != null) {
                        listener.onClickConfirmButton(mode);
                    }
            }
        }
    }

    /**
     * 노트북 백업 또는 복원시 관련 메세지 설정
     *
     * @param text : information message
     */
    public void setDetailText(String text) {
        if (detailText != null) {
            detailText.setText(text);
        }
    }

    /**
     * 백업, 복원 이벤트 리스너 설정
     * <p/>
     * listener는 onClick()에서 사용한다.
     */
    public void setListener(NoteBackUpRestoreListener listener) {
        this.listener = listener;
    }

    /**
     * @return 현재 모드. 백업, 복원 구분시 사용.
     */
    public int getMode() {
        return mode;
    }

    /**
     * 백업, 복원 레이아웃동작 모드 설정
     * <p/>
     * 현재 모드와 현재 상태(10: 시작, 11: 진행 중, 12/13: 완료)에 따라 알맞는 화면을 보여준다.
     */
    public void setModeAndState(int mode, int state) {
        this.mode = mode;

        if (state == 10) {
            if (confirmButton.isShown())
                confirmButton.setVisibility(View.GONE);
            if (!startLayout.isShown())
                startLayout.setVisibility(View.VISIBLE);

            if (this.mode == 0) {
                titleText.setText(getResources().getString(R.string.setting_note_back_up));
                detailText.setText(getResources().getString(R.string.note_back_up_start_info));
                startButton.setText(getResources().getString(R.string.note_back_up_start));

            } else {
                titleText.setText(getResources().getString(R.string.setting_restore_note));
                detailText.setText(getResources().getString(R.string.note_restore_start_info));
                startButton.setText(getResources().getString(R.string.note_restore_start));
            }
        } else if (state == 11) {
            if (confirmButton.isShown())
                confirmButton.setVisibility(View.GONE);
            if (startLayout.isShown())
                startLayout.setVisibility(View.GONE);

            if (this.mode == 0) {
                detailText.setText(getResources().getString(R.string.note_back_up_process_info));
            } else {
                detailText.setText(getResources().getString(R.string.note_restore_process_info));
            }

        } else if (state == 12) {
            if (startLayout.isShown())
                startLayout.setVisibility(View.GONE);
            if (!confirmButton.isShown())
                confirmButton.setVisibility(View.VISIBLE);

            detailText.setText(getResources().getString(R.string.note_back_up_restore_success));

        } else if (state == 13) {
            setProgressVisible(false);

            if (startLayout.isShown())
                startLayout.setVisibility(View.GONE);
            if (!confirmButton.isShown())
                confirmButton.setVisibility(View.VISIBLE);

            detailText.setText(getResources().getString(R.string.note_back_up_restore_success));
        }
    }

    /**
     * @param visible true - progress show, false - progress hide
     */
    public void setProgressVisible(boolean visible) {
        if (visible) {
            if (progressCircle != null) {
                progressCircle.setMax(progressCircle.getMax());
                progressCircle.setProgress(0);
                progressCircle.setVisibility(VISIBLE);
            }
            if (progressCountText != null) {
                progressCountText.setVisibility(VISIBLE);
                progressCountText.setText("");
            }
        } else {
            if (progressCircle != null)
                progressCircle.setVisibility(GONE);
            if (progressCountText != null)
                progressCountText.setVisibility(GONE);
        }
    }

    /**
     * @param values 0: current, 1: max
     */
    public void updateProgress(Integer[] values) {
        int current = values[0];
        final int max = values[1];

        if (current < 0) {
            current = 0;
        } else if (current > max) {
            current = max;
        }

        if (progressCircle != null) {
            progressCircle.setMax(max);
            progressCircle.setProgress(current);
        }

        if (progressCountText != null) {
            progressCountText.setText(String.format(getResources().getString(R.string.progress_count), current, max));
        }
    }
}
