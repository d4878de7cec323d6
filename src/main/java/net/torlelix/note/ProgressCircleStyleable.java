package net.torlelix.note;

/**
 * The styleable attribute arrays under the name their readers use.
 */
public final class ProgressCircleStyleable {
	public static final int[] FXProgressCircle = R.styleable.FXProgressCircle;
	public static final int[] SeekBar = R.styleable.SeekBar;
	public static final int[] Theme = R.styleable.Theme;
}
