/*
 * Robolectric tests drive the house poster and business card screens against the StubServer from
 * Backend.server(), rendering with native graphics so pixels can be read back. Each test logs a
 * user in by storing a server token in SharedPreferences, seeds rows into server.state tables,
 * builds an activity, then polls with Backend.waitFor until the server's answers appear in the
 * view tree. setUp registers WeChat as an installed package so that sharing starts an activity;
 * sentToWeChat turns that started intent back into a SendMessageToWX.Req. Pictures are identified
 * by the colour of the centre pixel, so the colours seeded in house() and cardOwner() must match
 * the colours the tests assert.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.fanglala.Activity.AgentAuActivity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard1Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCardSelectActivity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareNewType1Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareSelectActivity;
import com.example.fanglala.Activity.UpdateAgentAuActivity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareNewType2Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareNewType3Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareNewType4Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareNewType5Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareNewType6Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareNewType7Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareNewType8Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareNewType9Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareType1Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareType2Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareType3Activity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareActivity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard6Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard7Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard8Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard9Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard10Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard11Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard12Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard13Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard14Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCard15Activity;
import com.example.fanglala.Activity.BusinessCard.BusinessCardActivity;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import backend.State;
import backend.StubServer;

/** House share posters and business cards, made and shared to WeChat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /** The signing certificate the WeChat SDK checks on the WeChat app before it hands it a message. */
    private static final String WECHAT_CERTIFICATE =
            "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b3009060355040613023836"
            + "31123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c"
            + "54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a30380603"
            + "55040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e74204365"
            + "6e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d343130313131313433"
            + "3933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713"
            + "085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e292043"
            + "6f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f752052657365617263"
            + "6820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a"
            + "864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d6"
            + "0cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8ba"
            + "d12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e9302"
            + "03010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce5458"
            + "42d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9"
            + "d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b8914"
            + "99";

    /**
     * One server per test instance; its state is also the lock the leaving test holds to delay
     * replies.
     */
    private final StubServer server = Backend.server();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before any share button is clicked, since the share path only reaches the
        // started-activity queue when a package named com.tencent.mm is installed.
        installWeChat(app);
    }

    /** WeChat is another app on the device: installed, signed as the SDK expects. */
    static void installWeChat(Application app) {
        // Only a package name and one signature are filled in; the certificate is given as the hex
        // string that the Signature(String) constructor accepts.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(WECHAT_CERTIFICATE)};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** A logged-in agent with the certification status given ("2" passed, "0" none, "3" refused). */
    private State.User login(String phone, String agentCheckStatus) throws Exception {
        // The password is derived from the phone, so each test needs its own phone number to get a
        // separate account.
        State.User user = server.state.addUser(phone, "pw" + phone);
        // Status is stored as a string in the profile: "2" lets the template screens continue,
        // while "0" and "3" lead to the certification dialog in the tests below.
        user.profile.put("agentCheckStatus", agentCheckStatus);
        // The token can only be made after addUser because newToken takes the user; isAgent is set
        // to "1" for every login.
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(user));
        SharedPreferencesUtils.setParam(app, "isAgent", "1");
        return user;
    }

    /** A house of the user's, as PublishActivity's doSubmitHouse leaves it, with three pictures. */
    private JSONObject house(State.User user) throws Exception {
        JSONObject house = new JSONObject();
        // The new id also goes into the picture names below, so pictures of different houses get
        // different names whenever their ids differ.
        String id = server.state.newId();
        house.put("id", id).put("userId", user.id).put("status", "1");
        house.put("province", "上海").put("city", "上海").put("area", "浦东").put("villageName", "阳光花园");
        house.put("roomNum", "3").put("hallNum", "2").put("bathroomNum", "1").put("acreage", "98");
        house.put("price", "560").put("houseTitle", "阳光花园南北通透三房").put("houseLabel", "满五唯一,近地铁");
        house.put("agentCommission", "2%").put("houseCode8", "12345678");
        // Each picture list holds one plain-coloured picture: main red 0xE53935, outside green
        // 0x43A047, design blue 0x1E88E5. The swap tests depend on this order, with grid item 1
        // being green and item 2 being blue.
        house.put("mainPics", new JSONArray().put(server.placeholderPicture("house" + id + "_main", new Color(0xE5, 0x39, 0x35))));
        house.put("outPics", new JSONArray().put(server.placeholderPicture("house" + id + "_out", new Color(0x43, 0xA0, 0x47))));
        house.put("designPics", new JSONArray().put(server.placeholderPicture("house" + id + "_design", new Color(0x1E, 0x88, 0xE5))));
        // Without this row a lookup of the id fails, as the tests with ids 999999 and 999998 show.
        server.state.table("houses").add(house);
        return house;
    }

    /** The extras MyHouseDetailActivity starts the poster screens with. */
    private Intent posterIntent(Class<? extends Activity> screen, JSONObject house) throws Exception {
        // Commission and code are fixed strings, not read from the house, so the poster texts
        // "佣金比例：2%" and "房源编码：12345678" come from these extras.
        return new Intent(app, screen).putExtra("houseId", house.getString("id"))
                .putExtra("agentCommission", "2%").putExtra("houseCode", "房源编码：12345678");
    }

    /**
     * Depth-first walk that collects the text of every TextView, including buttons and EditTexts,
     * in layout order; a view that is neither a TextView nor a ViewGroup adds nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void waitForText(Activity screen, String text) {
        // Each poll walks the whole decor view again, so the text counts as soon as any view in
        // the window shows it exactly.
        Backend.waitFor(text, () -> texts(screen.getWindow().getDecorView()).contains(text));
    }

    /** Plays WeChat: takes the message the SDK handed over. */
    private SendMessageToWX.Req sentToWeChat() {
        // getNextStartedActivity removes the intent from the queue, so each call consumes one
        // started activity and a second share needs a second call.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing handed to WeChat", intent);
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        // The Req is rebuilt from the intent's extras, which is how the test reads back the scene
        // and message the screen sent.
        return new SendMessageToWX.Req(intent.getExtras());
    }

    private static Bitmap picture(SendMessageToWX.Req req) {
        // Assumes the message is an image; a different media object fails here with a
        // ClassCastException.
        byte[] data = ((WXImageObject) req.message.mediaObject).imageData;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Returns 0 when the view holds no bitmap, so 0 means "no picture yet" and pure black cannot
     * be told apart from it.
     */
    private static int colorOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The mask drops alpha: an opaque green pixel 0xFF43A047 becomes 0x43A047, which matches
        // the colour literals the tests compare against.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    @Test
    public void aPosterIsMadeFromTheHouseAndSharedToAChat() throws Exception {
        State.User user = login("13900100001", "2");
        JSONObject house = house(user);
        ScreenshotShareSelectActivity select = Robolectric.buildActivity(ScreenshotShareSelectActivity.class,
                posterIntent(ScreenshotShareSelectActivity.class, house)).setup().get();
        View template7 = select.findViewById(R.id.activity_screenshot_share_select_checkBox7);
        // The checkbox stays disabled until the template list arrives, so clicking earlier would
        // select nothing.
        Backend.waitFor("templates", template7::isEnabled);
        // Template item 7 is expected to open ScreenshotShareNewType1Activity, as the assertion
        // below checks.
        select.findViewById(R.id.activity_screenshot_share_select_layout_item7).performClick();
        select.findViewById(R.id.activity_screenshot_share_select_button_confirm).performClick();
        Intent next = nextStarted("poster");
        assertEquals(ScreenshotShareNewType1Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(house.getString("id"), next.getStringExtra("houseId"));

        ScreenshotShareNewType1Activity poster = Robolectric.buildActivity(ScreenshotShareNewType1Activity.class, next).setup().get();
        waitForText(poster, "阳光花园南北通透三房");
        // The texts are derived from the seeded house: area and villageName joined with "-",
        // roomNum/hallNum/acreage as "3房2厅/98㎡", houseLabel split at the comma into two labels,
        // and the login phone.
        assertTrue(texts(poster.getWindow().getDecorView()).containsAll(List.of("浦东-阳光花园", "3房2厅/98㎡", "560", "房源编码：12345678", "满五唯一", "近地铁", "佣金比例：2%", "13900100001")));
        ((EditText) poster.findViewById(R.id.screenshot_share_new_type1_title_edittext)).setText("急售三房");
        poster.findViewById(R.id.screenshot_share_new_type1_share_session_button).performClick();

        SendMessageToWX.Req req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The sent picture's width matches the scroll view and its height matches the scroll
        // view's child, so the whole content is captured, not just the visible part.
        ScrollView scroll = poster.findViewById(R.id.screenshot_share_new_type1_root_scrollview);
        Bitmap sent = picture(req);
        assertEquals(scroll.getWidth(), sent.getWidth());
        assertEquals(scroll.getChildAt(0).getHeight(), sent.getHeight());
        // A non-empty thumbnail is required along with the full image.
        assertTrue(req.message.thumbData.length > 0);
    }

    /** An agent whose card has every field: certified under a real name, zone, address, labels. */
    private State.User cardOwner(String phone) throws Exception {
        State.User user = login(phone, "2");
        // agentLabelIds "1,3" is expected to appear as the two label names "二手房 学区房" on the card.
        user.profile.put("userPersonalManifesto", "用心服务每一位客户").put("zone", "陆家嘴")
                .put("address", "世纪大道100号").put("agentLabelIds", "1,3");
        // The real name comes from the agentChecks table, not from the profile, so the card waits
        // on it as a sign that loading has finished.
        server.state.table("agentChecks").add(new JSONObject().put("userId", user.id).put("realName", "王小明"));
        return user;
    }

    @Test
    public void aCardIsMadeFromTheProfileAndSharedToMoments() throws Exception {
        cardOwner("13900100002");
        BusinessCardSelectActivity select = Robolectric.buildActivity(BusinessCardSelectActivity.class).setup().get();
        View template1 = select.findViewById(R.id.professional_cb_model1);
        Backend.waitFor("templates", template1::isEnabled);
        select.findViewById(R.id.professional_rl_model1).performClick();
        select.findViewById(R.id.create_card_btn).performClick();
        Intent next = nextStarted("card");
        assertEquals(BusinessCard1Activity.class.getName(), next.getComponent().getClassName());

        BusinessCard1Activity card = Robolectric.buildActivity(BusinessCard1Activity.class, next).setup().get();
        waitForText(card, "王小明");
        assertTrue(texts(card.getWindow().getDecorView()).containsAll(List.of("用心服务每一位客户", "主营商圈:陆家嘴", "地址:世纪大道100号", "二手房 学区房")));
        ImageView qrCode = card.findViewById(R.id.card1_image_qrcode);
        // The QR image counts as loaded once its centre is 0x212121.
        Backend.waitFor("QR code", () -> colorOf(qrCode) == 0x212121);
        card.findViewById(R.id.card1_button_shareto_moments).performClick();

        SendMessageToWX.Req req = sentToWeChat();
        // The moments button sends with the timeline scene, while the poster's session button uses
        // WXSceneSession.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        ScrollView scroll = card.findViewById(R.id.card1_layout_businessCardMain);
        // Only the width is compared here, because the card layout's height may differ from the
        // captured content.
        assertEquals(scroll.getWidth(), picture(req).getWidth());
    }

    @Test
    public void aTemplateTheServerDoesNotListStaysOff() throws Exception {
        login("13900100003", "2");
        BusinessCardSelectActivity select = Robolectric.buildActivity(BusinessCardSelectActivity.class).setup().get();
        // The enabled certified model proves the list has arrived before the test checks that the
        // lite model is still disabled.
        Backend.waitFor("templates", select.findViewById(R.id.professional_cb_cer_model3)::isEnabled);
        assertFalse(select.findViewById(R.id.lite_professional_cb_model1).isEnabled());
    }

    @Test
    public void nextWithoutATemplateAsksForOne() throws Exception {
        login("13900100004", "2");
        BusinessCardSelectActivity select = Robolectric.buildActivity(BusinessCardSelectActivity.class).setup().get();
        // Nothing is selected, so confirming only raises the toast and starts no screen.
        select.findViewById(R.id.create_card_btn).performClick();
        Backend.waitFor("toast", () -> "请先选择要预览的模板".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void goCertify() {
        // Waits for an AlertDialog that is both latest and showing; an older dismissed dialog
        // would fail the isShowing check.
        Backend.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button label is checked before it is clicked, so a dialog with a different
        // action fails here.
        assertEquals("这就去认证", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anUncertifiedAgentIsSentFromThePosterTemplatesToCertification() throws Exception {
        // Status "0" sends the agent from the dialog to AgentAuActivity.
        State.User user = login("13900100005", "0");
        JSONObject house = house(user);
        ScreenshotShareSelectActivity select = Robolectric.buildActivity(ScreenshotShareSelectActivity.class,
                posterIntent(ScreenshotShareSelectActivity.class, house)).setup().get();
        Backend.waitFor("templates", select.findViewById(R.id.activity_screenshot_share_select_checkBox1)::isEnabled);
        select.findViewById(R.id.activity_screenshot_share_select_layout_item1).performClick();
        select.findViewById(R.id.activity_screenshot_share_select_button_confirm).performClick();
        goCertify();
        assertEquals(AgentAuActivity.class.getName(), nextStarted("certification").getComponent().getClassName());
    }

    @Test
    public void aRefusedAgentIsSentFromTheCardTemplatesToUpdateCertification() throws Exception {
        // Status "3" goes to UpdateAgentAuActivity instead, with the status passed as the extra
        // "tag".
        login("13900100006", "3");
        BusinessCardSelectActivity select = Robolectric.buildActivity(BusinessCardSelectActivity.class).setup().get();
        Backend.waitFor("templates", select.findViewById(R.id.professional_cb_model1)::isEnabled);
        select.findViewById(R.id.professional_rl_model1).performClick();
        select.findViewById(R.id.create_card_btn).performClick();
        goCertify();
        Intent next = nextStarted("certification");
        assertEquals(UpdateAgentAuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("tag"));
    }

    @Test
    public void leavingTheTemplatesBeforeTheCertificationArrivesShowsNoDialog() throws Exception {
        State.User user = login("13900100016", "0");
        JSONObject house = house(user);
        // Both screens are built and set up before the loop; choices[i] lines up with screens[i]
        // as {checkbox, template item, confirm button}.
        ActivityController<?>[] screens = {
                Robolectric.buildActivity(ScreenshotShareSelectActivity.class,
                        posterIntent(ScreenshotShareSelectActivity.class, house)).setup(),
                Robolectric.buildActivity(BusinessCardSelectActivity.class).setup()};
        int[][] choices = {
                {R.id.activity_screenshot_share_select_checkBox1, R.id.activity_screenshot_share_select_layout_item1,
                        R.id.activity_screenshot_share_select_button_confirm},
                {R.id.professional_cb_model1, R.id.professional_rl_model1, R.id.create_card_btn}};
        for (int i = 0; i < screens.length; i++) {
            Activity select = (Activity) screens[i].get();
            Backend.waitFor("templates", select.findViewById(choices[i][0])::isEnabled);
            select.findViewById(choices[i][1]).performClick();
            // the stand-in answers only once the lock is free, so the reply comes after the screen is gone
            synchronized (server.state) {
                select.findViewById(choices[i][2]).performClick();
                // Idling inside the lock runs the click's main-thread work, so the status request
                // has been sent before the screen is paused, stopped and destroyed.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                screens[i].pause().stop().destroy();
            }
        }
        // A fixed one-second pause gives the replies held back by the lock time to reach the
        // destroyed screens.
        long end = System.currentTimeMillis() + 1000;
        Backend.waitFor("the late replies", () -> System.currentTimeMillis() > end);
        // getShownDialogs covers every dialog shown during the test, so an alert raised after
        // either screen was destroyed fails this check.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof AlertDialog));
    }

    @Test
    public void aPhotoOfThePosterIsSwappedForAnotherOfTheHouse() throws Exception {
        State.User user = login("13900100007", "2");
        JSONObject house = house(user);
        ScreenshotShareNewType1Activity poster = Robolectric.buildActivity(ScreenshotShareNewType1Activity.class,
                posterIntent(ScreenshotShareNewType1Activity.class, house)).setup().get();
        waitForText(poster, "阳光花园南北通透三房");
        ImageView photo2 = poster.findViewById(R.id.screenshot_share_new_type1_photo_2);
        photo2.performClick();
        // Tapping a photo opens a picker whose grid holds every picture of the house, one per
        // main, outside and design list, giving three in total.
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());
        // Item 1 is the outside picture, so slot 2 should turn green and the picker should close.
        grid.performItemClick(null, 1, 0);
        Backend.waitFor("the outside picture in slot 2", () -> colorOf(photo2) == 0x43A047);
        assertFalse(picker.isShowing());
    }

    @Test
    public void aPosterOfAHouseTheServerDoesNotHoldShowsItsError() throws Exception {
        login("13900100008", "2");
        // No house has this id, so the poster's lookup gets an error whose message is shown as a
        // toast.
        Intent intent = new Intent(app, ScreenshotShareNewType1Activity.class).putExtra("houseId", "999999")
                .putExtra("agentCommission", "2%").putExtra("houseCode", "房源编码：0");
        Robolectric.buildActivity(ScreenshotShareNewType1Activity.class, intent).setup();
        Backend.waitFor("toast", () -> "房源不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Depth-first search that stops at the first ImageView whose centre colour matches; it is used
     * when the QR view's id differs between screens.
     */
    private static boolean showsPicture(View view, int color) {
        if (view instanceof ImageView && colorOf((ImageView) view) == color) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsPicture(((ViewGroup) view).getChildAt(i), color)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens a poster screen as the template screen does and waits for the house and its QR code. */
    private void posterOpens(Class<? extends Activity> screen, String phone, int qrColor) throws Exception {
        // login must come before house because the house row takes the user's id.
        JSONObject house = house(login(phone, "2"));
        Activity poster = Robolectric.buildActivity(screen, posterIntent(screen, house)).setup().get();
        // The area text is awaited first, then the QR code by colour: the poster types tested with
        // it use 0x1B5E20, while the five-photo poster and the cards use 0x212121.
        waitForText(poster, "浦东-阳光花园");
        Backend.waitFor("QR code", () -> showsPicture(poster.getWindow().getDecorView(), qrColor));
        List<String> texts = texts(poster.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("阳光花园南北通透三房") && texts.contains("3房2厅/98㎡"));
    }

    private void cardOpens(Intent intent, String phone) throws Exception {
        cardOwner(phone);
        // The activity class is taken from the intent's component, so the same helper builds both
        // numbered card screens and BusinessCardActivity with a style extra.
        Activity card = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        waitForText(card, "王小明");
        Backend.waitFor("QR code", () -> showsPicture(card.getWindow().getDecorView(), 0x212121));
        assertTrue(texts(card.getWindow().getDecorView()).contains("用心服务每一位客户"));
    }

    @Test
    public void posterNewType2Opens() throws Exception {
        posterOpens(ScreenshotShareNewType2Activity.class, "13900100210", 0x1B5E20);
    }

    @Test
    public void posterNewType3Opens() throws Exception {
        posterOpens(ScreenshotShareNewType3Activity.class, "13900100211", 0x1B5E20);
    }

    @Test
    public void posterNewType4Opens() throws Exception {
        posterOpens(ScreenshotShareNewType4Activity.class, "13900100212", 0x1B5E20);
    }

    @Test
    public void posterNewType5Opens() throws Exception {
        posterOpens(ScreenshotShareNewType5Activity.class, "13900100213", 0x1B5E20);
    }

    @Test
    public void posterNewType6Opens() throws Exception {
        posterOpens(ScreenshotShareNewType6Activity.class, "13900100214", 0x1B5E20);
    }

    @Test
    public void posterNewType7Opens() throws Exception {
        posterOpens(ScreenshotShareNewType7Activity.class, "13900100215", 0x1B5E20);
    }

    @Test
    public void posterNewType8Opens() throws Exception {
        posterOpens(ScreenshotShareNewType8Activity.class, "13900100216", 0x1B5E20);
    }

    @Test
    public void posterNewType9Opens() throws Exception {
        posterOpens(ScreenshotShareNewType9Activity.class, "13900100217", 0x1B5E20);
    }

    @Test
    public void posterType1Opens() throws Exception {
        posterOpens(ScreenshotShareType1Activity.class, "13900100218", 0x1B5E20);
    }

    @Test
    public void posterType2Opens() throws Exception {
        posterOpens(ScreenshotShareType2Activity.class, "13900100219", 0x1B5E20);
    }

    @Test
    public void posterType3Opens() throws Exception {
        posterOpens(ScreenshotShareType3Activity.class, "13900100220", 0x1B5E20);
    }

    @Test
    public void theFivePhotoPosterOpensWithTheAgentsHomeQrCode() throws Exception {
        posterOpens(ScreenshotShareActivity.class, "13900100221", 0x212121);
    }

    @Test
    public void card6Opens() throws Exception {
        cardOpens(new Intent(app, BusinessCard6Activity.class), "13900100230");
    }

    @Test
    public void card7Opens() throws Exception {
        cardOpens(new Intent(app, BusinessCard7Activity.class), "13900100231");
    }

    @Test
    public void card8Opens() throws Exception {
        cardOpens(new Intent(app, BusinessCard8Activity.class), "13900100232");
    }

    @Test
    public void card9Opens() throws Exception {
        cardOpens(new Intent(app, BusinessCard9Activity.class), "13900100233");
    }

    @Test
    public void card10Opens() throws Exception {
        cardOpens(new Intent(app, BusinessCard10Activity.class), "13900100234");
    }

    @Test
    public void card11Opens() throws Exception {
        cardOpens(new Intent(app, BusinessCard11Activity.class), "13900100235");
    }

    @Test
    public void card12Opens() throws Exception {
        cardOpens(new Intent(app, BusinessCard12Activity.class), "13900100236");
    }

    @Test
    public void card13Opens() throws Exception {
        cardOpens(new Intent(app, BusinessCard13Activity.class), "13900100237");
    }

    @Test
    public void card14Opens() throws Exception {
        cardOpens(new Intent(app, BusinessCard14Activity.class), "13900100238");
    }

    @Test
    public void card15Opens() throws Exception {
        cardOpens(new Intent(app, BusinessCard15Activity.class), "13900100239");
    }

    @Test
    public void theCardOfAnyStyleOpensInTheStyleAsked() throws Exception {
        // BusinessCardActivity is given style 7 and must still show the owner's name, QR code and
        // manifesto.
        cardOpens(new Intent(app, BusinessCardActivity.class).putExtra("style", 7), "13900100240");
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void aPosterOverTheSizeLimitIsCompressedAndShared() throws Exception {
        State.User user = login("13900100009", "2");
        JSONObject house = house(user);
        // Pictures of noise hardly compress, so a poster of four of them is far over 400 KB.
        JSONArray noisy = new JSONArray();
        // A fixed seed makes the noise, and so the capture size, the same on every run.
        java.util.Random random = new java.util.Random(10);
        for (int n = 0; n < 4; n++) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 400; x++) {
                for (int y = 0; y < 200; y++) {
                    // The bound 0xFFFFFF is exclusive, so every pixel is a random opaque RGB
                    // colour just short of white.
                    image.setRGB(x, y, random.nextInt(0xFFFFFF));
                }
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            noisy.put(server.storeFile("noise" + house.getString("id") + "_" + n + ".png", png.toByteArray()));
        }
        // mainPics is replaced after house() has stored the row; the picker's items 0 to 3 are
        // expected to be these four noise pictures.
        house.put("mainPics", noisy);
        ScreenshotShareNewType1Activity poster = Robolectric.buildActivity(ScreenshotShareNewType1Activity.class,
                posterIntent(ScreenshotShareNewType1Activity.class, house)).setup().get();
        waitForText(poster, "阳光花园南北通透三房");
        int[] photos = {R.id.screenshot_share_new_type1_photo_1, R.id.screenshot_share_new_type1_photo_2,
                R.id.screenshot_share_new_type1_photo_3, R.id.screenshot_share_new_type1_photo_4};
        for (int n = 0; n < 4; n++) {
            ImageView photo = poster.findViewById(photos[n]);
            photo.performClick();
            ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView)).performItemClick(null, n, 0);
            // The slot counts as done once it holds a bitmap whose centre is not 0xD7D7D7.
            Backend.waitFor("noise in slot " + n, () -> photo.getDrawable() instanceof BitmapDrawable && colorOf(photo) != 0xD7D7D7);
        }
        // Files already in the cache are recorded so that only the capture written by this share
        // is measured; listFiles returns null when the directory is missing, which the loop below
        // allows for.
        java.io.File[] before = poster.getExternalCacheDir().listFiles();
        poster.findViewById(R.id.screenshot_share_new_type1_share_session_button).performClick();
        Intent[] sent = new Intent[1];
        // A one-element array lets the lambda store the intent it removes from the queue.
        Backend.waitFor("the compressed poster handed to WeChat", () -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
        java.io.File capture = null;
        for (java.io.File file : poster.getExternalCacheDir().listFiles()) {
            // Of the new .jpg files, the largest is kept, on the assumption that it is the full
            // capture.
            if (file.getName().endsWith(".jpg") && (before == null || !java.util.Arrays.asList(before).contains(file))) {
                capture = file.length() > (capture == null ? 0 : capture.length()) ? file : capture;
            }
        }
        // Example: a capture above 400 * 1024 = 409600 bytes passes here, and the image handed to
        // WeChat must then be smaller than that file, showing it was compressed before sending.
        assertTrue("capture of " + (capture == null ? 0 : capture.length() / 1024) + " KB", capture != null && capture.length() > 400 * 1024);
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent[0].getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length < capture.length());
    }

    @Test
    public void aPhotoTappedBeforeTheHouseArrivesOffersNoPictures() throws Exception {
        login("13900100010", "2");
        // The house id does not exist, so the house never loads and the picker has nothing to
        // list.
        Intent intent = new Intent(app, ScreenshotShareNewType1Activity.class).putExtra("houseId", "999998")
                .putExtra("agentCommission", "2%").putExtra("houseCode", "房源编码：0");
        ScreenshotShareNewType1Activity poster = Robolectric.buildActivity(ScreenshotShareNewType1Activity.class, intent).setup().get();
        poster.findViewById(R.id.screenshot_share_new_type1_photo_1).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        // An empty grid rather than a crash is the expected result when the photo is tapped before
        // any house data exists.
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void aPhotoOfAnotherPosterStyleIsSwappedToo() throws Exception {
        JSONObject house = house(login("13900100011", "2"));
        ScreenshotShareNewType5Activity poster = Robolectric.buildActivity(ScreenshotShareNewType5Activity.class,
                posterIntent(ScreenshotShareNewType5Activity.class, house)).setup().get();
        waitForText(poster, "阳光花园南北通透三房");
        // This poster style names its photo views differently; item 2 is the blue design picture.
        ImageView photo2 = poster.findViewById(R.id.picImageTwo);
        photo2.performClick();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView)).performItemClick(null, 2, 0);
        Backend.waitFor("the design picture in slot 2", () -> colorOf(photo2) == 0x1E88E5);
    }

    /**
     * Polls the started-activity queue until an intent appears and returns it; the intent is
     * consumed, as in sentToWeChat.
     */
    private Intent nextStarted(String what) {
        Intent[] next = new Intent[1];
        Backend.waitFor(what, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
