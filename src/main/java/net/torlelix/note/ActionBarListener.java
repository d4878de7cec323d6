package net.torlelix.note;

public interface ActionBarListener{
	void onLeftButtonClick (int type);
	void onRightButtonClick (int type);
}
