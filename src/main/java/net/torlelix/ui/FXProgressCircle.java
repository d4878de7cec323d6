package net.torlelix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import net.torlelix.note.R;

/**
 * 원형 Progress View
 */
public final class FXProgressCircle extends View {

	// 뷰 넓이/높이
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	// 외곽 반지름
	private int outerRadius = 100;
	// 내곽 반지름
	private int innerRadius = 80;
	// 애니메이션 중 그려지는 호의 각도
	private int circleInset = 60;

	// 진행 부분 Progress Bar 의 폭
	private int progressWidth = 20;
	// 트랙(배경) 부분 Progress Bar 의 폭
	private int backgroundWidth = 20;
	// 텍스트 크기	
	private int textSize = 20;

	// 원 바깥쪽 아웃라인 폭
	private float outlineWidth = 0;
	
	// Progress 를 그릴 때 뷰의 크기에 대한 Padding
	private int offsetTop = 5;
	private int offsetBottom = 5;
	private int offsetLeft = 5;
	private int offsetRight = 5;

	// Color 정의들
	private int progressColor = 0xaa000000;
	private int outlineColor = 0xaa000000;
	private int fillColor = 0x00000000;
	private int trackColor = 0xaadddddd;
	private int textColor = 0xff000000;

	// Progress Drawable Instances
	private Paint progressPaint = new Paint();
	private Paint fillPaint = new Paint();
	private Paint trackPaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint outlinePaint = new Paint();
	
	//--- Rect Instance
	// 뷰에서 여백을 뺀 영역의 rect
	private RectF bounds = new RectF();
	// 프로그레스 바가 그려지는 rect
	private RectF progressRect = new RectF();
	// 외곽 Rect
	private RectF outerRect = new RectF();
	// 내곽 Rect
	private RectF innerRect = new RectF();
	
	
	// 시작 위치 offset (속성에서 읽기만 함)
	private int startOffset = 2;
	// 내부적으로 Progress Bar 가 갱신되는 간격
	int frameDelay = 0;
	// 100% 를 채우기 위한 값
	int max = 360;
	// 현재 progress
	int progress = 0;

	/**
	 * True means the short arc of circleInset degrees rotates. False means a fixed arc
	 * proportional to progress.
	 */
	boolean running = false;

	// 텍스트 관련
	private String text = "";	
	private String[] lines = new String[0];

	/**
	 * A no-argument Handler binds to the Looper of the thread that creates this view.
	 */
	Handler handler = new ProgressHandler(this);

	public FXProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 속성 값 읽기
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.FXProgressCircle);
		// applyAttributes recycles arr, so arr must not be used after this call.
		applyAttributes(arr);

	}

	// 크기 재정의
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		int widthSize;
		int heightSize;

		// 여백
		int horizontalDiff = getPaddingLeft() + getPaddingRight();
		int verticalDiff = getPaddingTop() + getPaddingBottom();

		// Set view to be square
		w -= horizontalDiff;
		h -= verticalDiff;

		widthSize = w;
		heightSize = h;

		// 넓이/높이 중 작은값
		heightSize = widthSize = ((widthSize <= heightSize) ? widthSize
				: heightSize);

		// Forces a square no larger than the smaller padded side. Example: 300x200 with 10 padding
		// on each side gives 280x180 inner, so the side is 180 and the measured size is 200x200.
		setMeasuredDimension(getPaddingLeft() + widthSize + getPaddingRight(),
				getPaddingTop() + heightSize + getPaddingBottom());
	}

	// 크기 변경 시 영역과 페인터 갱신
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth,
			int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		// Save width and height
		viewWidth = width;
		viewHeight = height;

		// Update size dependant resources
		updateBounds();
		// Paints read the current widths only here, so this must run whenever those values
		// change. The colour setters also update their paints at once.
		configurePaints();
		invalidate();

	}

	//---
	// 페인터들 초기 설정.
	private void configurePaints() {

		// progress Bar 용
		progressPaint.setColor(progressColor); // value
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(progressWidth);

		// 배경 Bar 용
		trackPaint.setColor(trackColor);
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(backgroundWidth);

		// 배경 채우기 용
		fillPaint.setColor(fillColor);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		// 텍스트 페인터
		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);

		// 외곽 페인터
		outlinePaint.setColor(outlineColor);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(outlineWidth);

	}

	/**
	 * 그려지는 rect의 위치 설정
	 * 
	 */
	private void updateBounds() {

		// A non-square view is centred by splitting the spare length between both sides. Example:
		// 300x200 gives minSize 200 and xOffset 100, so 50 is added to the left and right offsets.
		int minSize = Math.min(viewWidth, viewHeight);
		int xOffset = viewWidth - minSize;
		int yOffset = viewHeight - minSize;
		
		// Rect 가 그려질 영역 설정
		offsetTop = getPaddingTop() + (yOffset / 2);
		offsetBottom = getPaddingBottom() + (yOffset / 2);
		offsetLeft = getPaddingLeft() + (xOffset / 2);
		offsetRight = getPaddingRight() + (xOffset / 2);

		int width = getWidth();
		int height = getHeight();

		bounds = new RectF(
			offsetLeft, 
			offsetTop, 
			width - offsetRight, 
			height - offsetBottom
		);

		// 프로그레스 바 페인터가 그려질 영역 설정
		progressRect = new RectF(
			offsetLeft + progressWidth, 
			offsetTop + progressWidth,
			width - offsetRight - progressWidth,
			height - offsetBottom - progressWidth
		);

		// Inner edge of the track stroke, moved further in by half the outline stroke so an
		// outline drawn here sits just inside the track.
		innerRect = new RectF(
			progressRect.left + backgroundWidth / 2.0f + outlineWidth / 2.0f, 
			progressRect.top + backgroundWidth / 2.0f + outlineWidth / 2.0f,
			progressRect.right - backgroundWidth / 2.0f - outlineWidth / 2.0f,
			progressRect.bottom - backgroundWidth / 2.0f - outlineWidth / 2.0f
		);

		// Mirror of innerRect: the outer track edge plus half the outline stroke.
		outerRect = new RectF(
			progressRect.left - backgroundWidth / 2.0f - outlineWidth / 2.0f, 
			progressRect.top - backgroundWidth / 2.0f - outlineWidth / 2.0f,
			progressRect.right + backgroundWidth / 2.0f + outlineWidth / 2.0f,
			progressRect.bottom + backgroundWidth / 2.0f + outlineWidth / 2.0f
		);
		

		outerRadius = (width - offsetRight - progressWidth) / 2;
		innerRadius = (outerRadius - progressWidth + 1);
	}

	/**
	 * ProgressCircle 의 XML 속성 값 적용
	 */
	private void applyAttributes(TypedArray arr) {

		// 프로그레스 바 넓이
		progressWidth = (int) arr
				.getDimension(
						R.styleable.FXProgressCircle_pc_barWidth,
						progressWidth);
		// 배경 Bar 넓이
		backgroundWidth = (int) arr
				.getDimension(
						R.styleable.FXProgressCircle_pc_rimWidth,
						backgroundWidth);
		// 시작 위치 offset
		startOffset = (int) arr
				.getDimension(
						R.styleable.FXProgressCircle_pc_startOffset,
						startOffset);
		// 프레임 갱신 주기
		frameDelay = arr
				.getInteger(
						R.styleable.FXProgressCircle_pc_frameDelay,
						frameDelay);
		// A negative delay is clamped so the frame loop never gets a negative delay.
		if (frameDelay < 0)
			frameDelay = 0;

		// 프로그레스 바 색상
		progressColor = arr
				.getColor(
						R.styleable.FXProgressCircle_pc_barColor,
						progressColor);

		// 애니메이션 중 그려지는 호의 각도
		circleInset = (int) arr
				.getDimension(
						R.styleable.FXProgressCircle_pc_circleInset,
						circleInset);

		// 텍스트 크기
		textSize = (int) arr.getDimension(
				R.styleable.FXProgressCircle_pc_textSize, textSize);
		// 텍스트 색
		textColor = arr.getColor(
				R.styleable.FXProgressCircle_pc_textColor, textColor);
		
		// 텍스트
		if (arr.hasValue(R.styleable.FXProgressCircle_pc_text)) {
			setText(arr.getString(R.styleable.FXProgressCircle_pc_text));
		}

		// 배경 Bar 색상
		trackColor = arr.getColor(
				R.styleable.FXProgressCircle_pc_rimColor,
				trackColor);

		// 원을 채우는 색상
		fillColor = arr.getColor(
				R.styleable.FXProgressCircle_pc_fillColor,
				fillColor);
		
		// 외각선 색
		outlineColor = arr.getColor(
				R.styleable.FXProgressCircle_pc_outlineColor,
				outlineColor);
		
		// 외각선 폭
		outlineWidth = arr.getDimension(
				R.styleable.FXProgressCircle_pc_outlineWidth,
				outlineWidth);

		// Must stay last. The TypedArray cannot be read after it is recycled.
		arr.recycle();
	}

	// 그려준다.
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 배경을 그려준다.(채우기 후 트랙)
		canvas.drawArc(progressRect, 360, 360, false, fillPaint);
		// The fill is drawn before the track so the track stroke stays on top. Arc angles start at
		// 3 o'clock and run clockwise. progress * 360 / max uses integer division, so with max 100
		// and progress 1 the angle is 3.
		canvas.drawArc(progressRect, 360, 360, false, trackPaint);
		
		// Progress bar 를 그려준다.
		if (running) { 
			/*
			 * progress 에 맞는 각도에서 시작해 circleInset 만큼의 호를 그린다.
			 * -90 은 12시 방향이다.
			 */
			canvas.drawArc(progressRect, (progress * 360 / max) - 90, circleInset, false, progressPaint);
		} else {
			/*
			 * 12시 방향부터 progress 비율만큼 호를 그린다.
			 */
			canvas.drawArc(progressRect, -90, progress * 360 / max, false, progressPaint);
		}

		// 텍스트 그려주기...
		// 세로 가운데 오도록 위치 계산
		float y = (textPaint.descent() - textPaint.ascent()) / 2.0f - textPaint.descent();
		for (String line : lines) {
			// Half the text width, subtracted from the centre x to centre the line horizontally.
			float x = textPaint.measureText(line) / 2.0f;

			// 텍스트 그리기
			canvas.drawText(line, (getWidth() / 2) - x, (getHeight() / 2) + y, textPaint);
		}
	}

	public boolean isRunning() {
		return running;
	}

	// 멈추기
	public void stop() {
		running = false;
		progress = 0;
		// Dropping the queued frame ends the loop. running is cleared first so a frame already
		// being handled does not re-post.
		handler.removeMessages(0);
	}
	
	// 프로그레스바 애니메이션 시작
	public void start() {
		running = true;
		progress = 0;
		// Posts the first frame immediately. ProgressHandler keeps re-posting while running is
		// true.
		handler.sendEmptyMessage(0);
	}

	//---
	// getter/setter
	public void setMax(int max) {
		// 양수 아닌 값이 들어오면 1 로 만든다.
		progress = 0;

		// A max below 1 becomes 1 so the progress * 360 / max division in onDraw never divides by
		// zero.
		if (max <= 0) {
			this.max = 1;
			new Exception().printStackTrace();
		} else {
			this.max = max;
		}
	}

	public int getMax() {
		return max;
	}

	public void setProgress(int value) {

		// 예외처리... progress 는 0 이상 max 이하로 맞춘다.
		if (value < 0)
			value = 0;
		else if (value > max)
			value = max;

		// Redraws only on a real change. The value is already clamped to 0..max.
		if (value != progress) {
			progress = value;

			invalidate();
		}
	}

	public void setText(String text) {
		this.text = text;
		// A string with no newline gives a single line.
		lines = this.text.split("\n");
	}
	
	// 진행 Bar 넓이
	public void setProgressWidth(int progressWidth) {
		// The width is used only on the next updateBounds and configurePaints, which run on size
		// change.
		this.progressWidth = progressWidth;
	}

	// 진행 Bar 색상
	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
		if (progressPaint != null) {
			progressPaint.setColor(progressColor);
			invalidate();
		}
	}
	
	// 배경 진행Bar 색상
	public void setTrackColor(int trackColor) {
		this.trackColor = trackColor;
		if (trackPaint != null) {
			trackPaint.setColor(trackColor);
			invalidate();
		}
	}

	// 배경 Bar 넓이
	public void setBackgroundWidth(int backgroundWidth) {
		this.backgroundWidth = backgroundWidth;
	}
	
	//---
	// 리소스 해제
	public void release()
	{

		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		if(progressPaint != null) progressPaint = null; 
		if(fillPaint != null) fillPaint = null;
		if(trackPaint != null) trackPaint = null;
		if(textPaint != null) textPaint = null;
		if(outlinePaint != null) outlinePaint = null;
		
		if(bounds != null) bounds = null;
		if(progressRect != null) progressRect = null;
		if(outerRect != null) outerRect = null;
		if(innerRect != null) innerRect = null;
		
		if(lines != null) lines = null;
	}
}
