/*
 * Side menu view that inflates its own layout, finds its views and sends every click to one
 * SideMenuListener, which may be unset, in which case clicks do nothing. Login state comes from
 * the nickname key in the "LoginStatePreference" shared preferences. An empty nickname means
 * logged out. refreshOnlineState runs once when the view is built; callers run it again after a
 * login or logout to update the user area. refreshInfoBadge shows the new mark when InfoCheckTask
 * reports any notice, voc or update.
 */
package net.torlelix.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 사이드 메뉴 레이아웃.
 * <p/>
 * 유저 정보, 로그인/로그아웃 버튼, 메뉴 항목 버튼들로 구성되어 있다.
 */
public class SideMenuLayout extends RelativeLayout implements View.OnClickListener {

    /** 리스너 (메뉴 눌림 이벤트 수신용) */
    private SideMenuListener menuItemListener;

    /** 로그 */
    private final String logTag = "MainMenuLayout";

    /** 컨텍스트 */
    private Context context;

    /** 사이드 메뉴항목 7개 */
    private Button[] menuItems;
    /** 사이드 메뉴항목 수 */
    private final int menuItemCount = 7;

    /** 디버그 메뉴 */
    private TextView debugMenu;
    /** User Image */
    private ImageView userImage;
    /** User Nickname */
    private TextView nicknameText;
    /** 로그인/로그아웃 버튼 */
    private Button bottomButton;
    /** 유저 정보 레이아웃 */
    private RelativeLayout userInfoLayout;
    /** menu item info 의 new 표시 이미지 */
    private ImageView newInfoBadge;

    /**
     * constructor
     *
     * @param context - Context
     * @param attrs   - attribute
     */
    public SideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context is stored before initLayout runs, because initLayout inflates the layout
        // with it.
        this.context = context;
        initLayout();
    }

    /**
     * 레이아웃 리소스 등록
     */
    private void initLayout() {
        Log.i(logTag, "InitializeLayout");

        // inflate 시키면서 자동으로 addView 해주기
        inflate(context, R.layout.layout_side_menu, this);

        debugMenu = (TextView) findViewById(R.id.debug_menu);
        userImage = (ImageView) findViewById(R.id.img_user);
        nicknameText = (TextView) findViewById(R.id.tv_user_nickname);
        bottomButton = (Button) findViewById(R.id.btn_side_menu_bottom);
        userInfoLayout = (RelativeLayout) findViewById(R.id.layout_user_info);
        newInfoBadge = (ImageView) findViewById(R.id.menu_item_info_new);

        // The debug entry gets a click listener only while ServerConfig.isDebugLogging() is true,
        // so in other builds its clicks never reach onClick.
        if (ServerConfig.isDebugLogging()) {
            debugMenu.setOnClickListener(this);
        }
        userInfoLayout.setOnClickListener(this);
        bottomButton.setOnClickListener(this);

        // 아이템 생성
        menuItems = new Button[menuItemCount];

        // 메뉴 버튼 찾기
        menuItems[0] = (Button) findViewById(R.id.menu_item_featured);
        // The array order here sets the index passed to onMenuItemSelected; for example, tapping
        // the info button reports index 3. Reordering these lines changes what the listener
        // receives.
        menuItems[1] = (Button) findViewById(R.id.menu_item_popular);
        menuItems[2] = (Button) findViewById(R.id.menu_item_new);
        menuItems[3] = (Button) findViewById(R.id.menu_item_info);
        menuItems[4] = (Button) findViewById(R.id.menu_item_setting);
        menuItems[5] = (Button) findViewById(R.id.menu_item_my_note);
        menuItems[6] = (Button) findViewById(R.id.menu_item_download_note);

        // 이벤트 리스너 설정
        for (int i = 0; i < menuItemCount; i++) {
            menuItems[i].setOnClickListener(this);
        }

        // This must come after every findViewById above, since it writes to userImage,
        // bottomButton and nicknameText.
        refreshOnlineState();
    }

    /**
     * 로그인 상태에 따라 유저 이미지, 닉네임, 하단 버튼 갱신
     */
    public void refreshOnlineState() {
        Log.d(logTag, "RefreshOnlineState");

        String nicknameString = this.getContext()
                .getSharedPreferences("LoginStatePreference", Context.MODE_PRIVATE)
                .getString(NoteUtils.nicknameKey, "");

        // A missing key and a cleared nickname both read as "", which OnLogoutFinish writes on
        // logout, so both give the logged-out look: default profile image, login label and no
        // nickname.
        if (nicknameString.equals("")) {
            userImage.setImageResource(R.drawable.side_profile_default_03);
            bottomButton.setText(R.string.side_menu_login);
            nicknameText.setText(null);

        } else {
            bottomButton.setText(R.string.side_menu_logout);
            nicknameText.setText(nicknameString);
            // The logged-in state uses a different default drawable than the logged-out state
            // while MainActivity has no user bitmap yet, for example before the image download has
            // finished.
            Bitmap userImageBitmap = MainActivity.getUserImageBitmap();
            if (userImageBitmap != null) {
                userImage.setImageBitmap(userImageBitmap);
            } else {
                userImage.setImageResource(R.drawable.side_profile_default_01);
            }
        }
    }

    /**
     * new 이미지 상태갱신 처리
     */
    public void refreshInfoBadge() {
        Log.d(logTag, "RefreshInfoBadge()");
        InfoResult result = InfoCheckTask.getInfo();
        // Any one of the three flags is enough to show the badge; it is hidden only when all three
        // are false.
        if (result.hasNotice || result.hasVoc || result.hasUpdate) {
            newInfoBadge.setVisibility(View.VISIBLE);
        } else {
            newInfoBadge.setVisibility(View.GONE);
        }
    }

    /**
     * 외부에서 리스너 설정해주는 method
     *
     * @param listener : listener
     */
    public void setOnSelectMenuItemListener(SideMenuListener listener) {
        Log.i(logTag, "SetOnSelectMenuItemListener : " + listener);
        menuItemListener = listener;
    }

    /**
     * 리스너 'on-click' 처리
     */
    @Override
    public void onClick(View v) {
        int clickedId = v.getId();
        switch (clickedId) {
            case R.id.debug_menu:
                if (menuItemListener != null) {
                    menuItemListener.onDebugMenuClick();
                }
                break;

            case R.id.btn_side_menu_bottom:
                if (menuItemListener != null) {
                    menuItemListener.onLoginButtonClick();
                }
                break;

            case R.id.layout_user_info:
                if (menuItemListener != null) {
                    menuItemListener.onUserInfoClick();
                }
                break;

            default:
                // Ids that match none of the fixed cases are checked against each menu button in
                // turn. The first match reports that button's label text and its array index, and
                // ids that match no button are ignored.
                int length = menuItems.length;
                for (int i = 0; i < length; i++) {
                    if (clickedId == menuItems[i].getId()) {
                        if (menuItemListener != null) {
                            menuItemListener.onMenuItemSelected(menuItems[i].getText().toString(), i);
                        }
                        break;
                    }
                }
                break;
        }
    }
}
