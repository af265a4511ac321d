/*
 * Drives the house publish, edit and preview screens under Robolectric against the server returned
 * by Backend.server(), and checks both what the screens show and what the server's state holds
 * afterwards. Each test first calls login, which puts a user into the server state and a fresh
 * token into shared preferences. The helpers fillForm and pickPictures then fill the publish form
 * by tapping, while storedHouse seeds a house record for the edit screen to load. Work that
 * finishes later is awaited with Backend.waitFor on a toast text or a view state, and results are
 * read back from server.state tables or server files. Pictures are real PNG files written to temp
 * files, so the screens handle actual image bytes.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.example.fanglala.Activity.PreviewGalleryActivity;
import com.example.fanglala.Activity.PublishActivity;
import com.example.fanglala.Activity.UpdateHouseActivity;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.EasyPickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import backend.State;
import backend.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HouseTest {
    /**
     * Used both to seed records and tokens before a screen starts and to inspect tables and
     * uploaded files after it finishes.
     */
    private final StubServer server = Backend.server();
    /**
     * Robolectric's application for the current test; it is the context every
     * SharedPreferencesUtils call here writes into.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Each test passes its own phone number, so users created by different tests never collide in
     * the server state.
     */
    private State.User login(String phone) {
        State.User user = server.state.addUser(phone, "pw123456");
        // The token is written before any screen is built; the token tests overwrite it later so
        // that only the submit request sees the changed value.
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(user));
        return user;
    }

    /** A small real PNG picture on disk, as the picker would hand over. */
    private static String picture(String name, int rgb) throws Exception {
        // A 40 by 30 picture filled with one colour, so each call with a different colour yields a
        // file with different bytes.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = File.createTempFile("pic_" + name, ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a picture grid, then answers the picker screen it opened with the pictures. */
    private static void pickPictures(Activity activity, int gridId, String... paths) {
        GridView grid = activity.findViewById(gridId);
        // Each caller uses this on a grid that holds no pictures yet, where item 0 is the tile
        // that opens the picker.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Checks that the tap opened the library's image selector rather than some other screen,
        // before a result is faked for it.
        assertEquals("com.yuyh.library.imgsel.ui.ISListActivity", picker.getComponent().getClassName());
        ArrayList<String> result = new ArrayList<>();
        for (String path : paths) {
            result.add(path);
        }
        // The paths go back under the "result" key as a string list, the shape the screen reads
        // from the selector's reply.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", result));
    }

    /** Fills the form as a user does, pickers included, with the two given labels. */
    private PublishActivity fillForm(String title) throws Exception {
        // setup() runs the activity through create, start and resume, so its views and listeners
        // exist before typing.
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
        type(activity, R.id.publish_indoor_title_edt, title);
        type(activity, R.id.publish_indoor_area_edt, "89");
        type(activity, R.id.publish_indoor_floor_edt, "12");
        type(activity, R.id.publish_indoor_price_edt, "320");
        type(activity, R.id.publish_houseowner_name_edt, "李四");
        type(activity, R.id.publish_houseowner_phone_edt, "13900001111");
        type(activity, R.id.publish_indoor_desc_edt, "采光好");
        type(activity, R.id.publish_housecode_8num_edt, "12345678");
        type(activity, R.id.elevator_count_edit, "2");
        type(activity, R.id.elevator_of_one_floor_edit, "4");
        type(activity, R.id.create_year_edt, "2008");
        type(activity, R.id.sell_point_edt, "近地铁");

        // Labels: the picker loads them from the server; two are tapped, then confirmed.
        activity.findViewById(R.id.tag).performClick();
        // The label dialog is the most recently shown dialog, so it is fetched right after the tap
        // that opens it.
        Dialog tags = ShadowDialog.getLatestDialog();
        GridView tagGrid = tags.findViewById(R.id.house_label_grid_view);
        // The label grid fills only after the server answers, so tapping before the adapter has
        // items would select nothing.
        Backend.waitFor("house labels", () -> tagGrid.getAdapter() != null && tagGrid.getAdapter().getCount() > 0);
        // Positions 0 and 2 of the server's label list are the two that the publish test later
        // expects, joined by a comma, in the house record.
        tagGrid.performItemClick(null, 0, 0);
        tagGrid.performItemClick(null, 2, 0);
        tags.findViewById(R.id.house_label_btn_confirm).performClick();

        // Rooms: the picker's first entries.
        activity.findViewById(R.id.room_type).performClick();
        // Confirming without moving the wheels keeps the first entries, which the publish test
        // later sees stored as a room count of 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.finish_tv).performClick();

        // Orientation: a list the server feeds.
        activity.findViewById(R.id.forward).performClick();
        // The orientation list is fed by the server, so the confirm button is pressed only once
        // the dialog has been built and is showing.
        Backend.waitFor("orientation picker", () -> ShadowDialog.getLatestDialog().findViewById(R.id.done) != null
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();

        // Ticking the no-elevator box is what the publish test later sees stored as a "否" for
        // hasElevator.
        activity.findViewById(R.id.elevator_no_check).performClick();
        return activity;
    }

    @Test
    public void publishHouseWithPicturesAndLabels() throws Exception {
        State.User user = login("13800070001");
        PublishActivity activity = fillForm("阳光花园三房");
        assertEquals("满五唯一,学区房", text(activity, R.id.house_tag));
        assertEquals("南", text(activity, R.id.indoor_forward));
        // Two main pictures and one outdoor picture, so the stored arrays must come back with
        // lengths 2, 1 and 0 for the design grid that stays untouched.
        pickPictures(activity, R.id.publish_mainroom_pic_grid, picture("main1", 0xCC3333), picture("main2", 0x33CC33));
        pickPictures(activity, R.id.publish_outdoor_pic_grid, picture("out1", 0x3333CC));

        activity.findViewById(R.id.publish_submit).performClick();
        // The success toast is the only sign that the upload finished, so the server state is read
        // only after it appears.
        Backend.waitFor("publish done", () -> "上传房源成功".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject house = server.state.find("houses", "houseTitle", "阳光花园三房");
        assertEquals(user.id, house.getString("userId"));
        assertEquals("1", house.getString("status"));
        assertEquals("满五唯一,学区房", house.getString("houseLabel"));
        assertEquals("89", house.getString("acreage"));
        assertEquals("12", house.getString("floor"));
        assertEquals("320", house.getString("price"));
        assertEquals("李四", house.getString("houseOwnerName"));
        // The owner's sex and the exclusive flag are never touched by fillForm, so these values
        // are the form's defaults.
        assertEquals("男", house.getString("houseOwnerSex"));
        assertEquals("13900001111", house.getString("houseOwnerPhone"));
        assertEquals("12345678", house.getString("houseCode8"));
        assertEquals("否", house.getString("isExclusive"));
        assertEquals("南", house.getString("orientation"));
        assertEquals("1", house.getString("roomNum"));
        assertEquals("否", house.getString("hasElevator"));
        // The two elevator fields, 2 and 4, are joined into one stored string around the
        // characters 梯 and 户.
        assertEquals("2梯4户", house.getString("elevatorAndHouseNumEachFloor"));
        assertEquals("2008", house.getString("houseCreateYear"));
        assertEquals(2, house.getJSONArray("mainPics").length());
        assertEquals(1, house.getJSONArray("outPics").length());
        assertEquals(0, house.getJSONArray("designPics").length());
        String url = house.getJSONArray("mainPics").getString(0);
        // The stored URL's last path segment is the name under which the server kept the upload,
        // and a non-empty byte array proves the picture itself arrived.
        assertTrue(server.file(url.substring(url.lastIndexOf('/') + 1)).length > 0);
    }

    @Test
    public void formWithoutTitleIsRefused() throws Exception {
        login("13800070002");
        // Counting before and comparing after keeps the check valid whatever houses the table
        // already holds.
        int before = server.state.table("houses").size();
        PublishActivity activity = fillForm("");
        activity.findViewById(R.id.publish_submit).performClick();
        Backend.waitFor("refusal", () -> "请输入标题".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, server.state.table("houses").size());
    }

    @Test
    public void formWithoutLabelsIsRefused() throws Exception {
        login("13800070003");
        // Only the title is filled, so the expected label toast shows the label check fires before
        // any check on the other empty fields.
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
        type(activity, R.id.publish_indoor_title_edt, "无标签");
        activity.findViewById(R.id.publish_submit).performClick();
        Backend.waitFor("refusal", () -> "请填写房源标签".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rejectedTokenShowsTheServerMessage() throws Exception {
        login("13800070004");
        PublishActivity activity = fillForm("过期登录");
        // The form was filled with a valid token so the pickers could load, and only the submit
        // request sees the replaced one.
        SharedPreferencesUtils.setParam(app, "token", "stale");
        activity.findViewById(R.id.publish_submit).performClick();
        // The toast must carry the server's own BAD_TOKEN text, which shows the screen displays
        // the message it was sent.
        Backend.waitFor("NK", () -> State.BAD_TOKEN.equals(ShadowToast.getTextOfLatestToast()));
        // The server's find returns null when no house carries that title, so nothing was stored.
        assertEquals(null, server.state.find("houses", "houseTitle", "过期登录"));
    }

    @Test
    public void submitWithoutLoginClosesTheProgress() throws Exception {
        login("13800070012");
        PublishActivity activity = fillForm("未登录提交");
        // An empty token stands for no login, and the expected toast is the screen's own login
        // prompt.
        SharedPreferencesUtils.setParam(app, "token", "");
        activity.findViewById(R.id.publish_submit).performClick();
        Backend.waitFor("refusal", () -> "该功能需要登录后才能使用，请先登录！".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the progress dialog opened by submit; it must have been dismissed
        // when the request was refused.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    /** A house as doSubmitHouse keeps it, with pictures served by the stand-in. */
    private JSONObject storedHouse(State.User user) throws Exception {
        // The record is put straight into the houses table, so the edit screen loads it as if it
        // had been published before.
        JSONObject house = new JSONObject()
                .put("id", server.state.newId()).put("userId", user.id).put("status", "1")
                .put("province", "上海").put("city", "上海").put("area", "浦东").put("villageName", "仁恒滨江园")
                .put("roomNum", "3").put("hallNum", "2").put("bathroomNum", "1").put("orientation", "南")
                .put("floor", "12").put("type", "住宅").put("limitYear", "70年").put("propertyRightType", "商品房")
                .put("decorationLevel", "精装修").put("acreage", "89").put("price", "320")
                .put("houseOwnerName", "李四").put("houseOwnerSex", "男").put("houseOwnerPhone", "13900001111")
                .put("houseTitle", "旧标题").put("houseDesc", "采光好").put("houseCode8", "12345678").put("houseCode13", "")
                .put("isExclusive", "否").put("houseLabel", "满五唯一").put("agentStartTime", "").put("agentEndTime", "")
                .put("houseCreateYear", "2008").put("houseZoneId", "").put("mainSellPoint", "近地铁")
                .put("sellerAttitude", "").put("villageMatching", "").put("agentCommission", "")
                .put("houseCertificateYear", "满五年").put("IsOnly", "否").put("hasElevator", "否")
                .put("buildingType", "板楼").put("elevatorAndHouseNumEachFloor", "2梯4户")
                .put("mainPics", new JSONArray().put(server.placeholderPicture("house_edit_main", new Color(0xAA, 0x22, 0x22))))
                .put("outPics", new JSONArray().put(server.placeholderPicture("house_edit_out", new Color(0x22, 0xAA, 0x22))))
                .put("designPics", new JSONArray())
                .put("agentPics", new JSONArray());
        // The same object that sits in the table is returned, so later put calls by the tests
        // change the record the screen will load, and the saved values can be read back from it.
        server.state.table("houses").add(house);
        return house;
    }

    @Test
    public void editHouseKeepsChangedFieldsAndReplacedPicture() throws Exception {
        State.User user = login("13800070005");
        JSONObject house = storedHouse(user);
        // Kept so the test can prove after saving that the main picture URL was replaced rather
        // than kept.
        String oldMain = house.getJSONArray("mainPics").getString(0);
        Intent intent = new Intent(app, UpdateHouseActivity.class).putExtra("houseId", house.getString("id"));
        UpdateHouseActivity activity = Robolectric.buildActivity(UpdateHouseActivity.class, intent).setup().get();
        GridView mainGrid = activity.findViewById(R.id.deciation_mainPics);
        GridView outGrid = activity.findViewById(R.id.deciation_outPics);
        // One stored picture gives a count of 2 in each grid, one picture tile and one more tile
        // after it; waiting on both counts ensures the downloads have finished.
        Backend.waitFor("house loaded", () -> "旧标题".equals(text(activity, R.id.et_update_title))
                && mainGrid.getAdapter().getCount() == 2 && outGrid.getAdapter().getCount() == 2);
        assertEquals("满五唯一", text(activity, R.id.tv_update_houseLabel));
        // The stored ratio is split into its two numbers for the elevator and household fields.
        assertEquals("2", text(activity, R.id.deciation_elevators));
        assertEquals("4", text(activity, R.id.deciation_households));

        type(activity, R.id.et_update_title, "新标题");
        type(activity, R.id.et_update_houseprice, "298");
        // Replace the main picture: delete it in the grid, then pick a new one.
        mainGrid.getAdapter().getView(0, null, mainGrid).findViewById(R.id.cancelImg).performClick();
        // Deleting the only picture leaves a count of 1, so item 0 is now the add tile that
        // pickPictures taps.
        assertEquals(1, mainGrid.getAdapter().getCount());
        pickPictures(activity, R.id.deciation_mainPics, picture("newmain", 0x2222AA));

        activity.findViewById(R.id.deciation_submit).performClick();
        Backend.waitFor("saved", () -> "保存房源成功".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("新标题", house.getString("houseTitle"));
        assertEquals("298", house.getString("price"));
        // Fields the user did not touch, such as the ratio, label and flags, must survive the save
        // unchanged.
        assertEquals("2梯4户", house.getString("elevatorAndHouseNumEachFloor"));
        assertEquals("满五唯一", house.getString("houseLabel"));
        assertEquals("否", house.getString("IsOnly"));
        assertEquals("否", house.getString("hasElevator"));
        JSONArray main = house.getJSONArray("mainPics");
        assertEquals(1, main.length());
        assertTrue(!main.getString(0).equals(oldMain));
        // The outdoor grid was left alone, so its one picture stays.
        assertEquals(1, house.getJSONArray("outPics").length());
    }

    @Test
    public void editHouseWithARatioWithoutElevatorsLeavesTheHouseholdsEmpty() throws Exception {
        State.User user = login("13800070015");
        // A ratio without the elevator and household pattern is set before the screen is built.
        JSONObject house = storedHouse(user).put("elevatorAndHouseNumEachFloor", "独栋");
        UpdateHouseActivity activity = Robolectric.buildActivity(UpdateHouseActivity.class,
                new Intent(app, UpdateHouseActivity.class).putExtra("houseId", house.getString("id"))).setup().get();
        Backend.waitFor("house loaded", () -> "旧标题".equals(text(activity, R.id.et_update_title)));
        // The whole string lands in the elevator field and the household field stays empty,
        // showing the screen does not split a ratio it cannot parse.
        assertEquals("独栋", text(activity, R.id.deciation_elevators));
        assertEquals("", text(activity, R.id.deciation_households));
    }

    @Test
    public void editExclusiveHouseWithItsContractPictureDeletedAsksForOne() throws Exception {
        State.User user = login("13800070016");
        // The contract times are stored as strings of seconds, the same form the publish test
        // checks for agentStartTime.
        JSONObject house = storedHouse(user).put("isExclusive", "是").put("houseCode13", "123456789012345")
                .put("agentStartTime", "1767225600").put("agentEndTime", "1798761600")
                .put("agentPics", new JSONArray().put(server.placeholderPicture("house_edit_contract", new Color(0x22, 0x22, 0xAA))));
        UpdateHouseActivity activity = Robolectric.buildActivity(UpdateHouseActivity.class,
                new Intent(app, UpdateHouseActivity.class).putExtra("houseId", house.getString("id"))).setup().get();
        GridView contractGrid = activity.findViewById(R.id.deciation_exclusive);
        // The delete icon on the contract picture becomes visible only once that picture has been
        // loaded, so this waits for the download before deleting it.
        Backend.waitFor("contract loaded", () -> contractGrid.getAdapter() != null
                && contractGrid.getAdapter().getView(0, null, contractGrid).findViewById(R.id.cancelImg).getVisibility() == android.view.View.VISIBLE);
        // With the only contract picture removed, an exclusive house lacks its required contract
        // photo, and submit must be refused.
        contractGrid.getAdapter().getView(0, null, contractGrid).findViewById(R.id.cancelImg).performClick();
        activity.findViewById(R.id.deciation_submit).performClick();
        Backend.waitFor("refusal", () -> "请选择合同起止时间并添加一张合同照片".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editHouseDownloadsAgainPicturesWhoseConnectionBrokeOff() throws Exception {
        State.User user = login("13800070014");
        // The bytes of a real PNG are served for every picture request once the flaky server
        // decides to answer.
        byte[] png = Files.readAllBytes(new File(picture("again", 0x22AA22)).toPath());
        // Request lines from the server thread are read and written on different threads, so the
        // list is synchronized.
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port, which is read back below to build the picture
        // URLs.
        try (ServerSocket flaky = new ServerSocket(0)) {
            // drops the first three requests for each picture without an answer, then serves it
            new Thread(() -> {
                while (true) {
                    // try-with-resources closes each socket, so a request that gets no answer sees
                    // its connection closed with no response.
                    try (Socket socket = flaky.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String request = in.readLine();
                        // Reads header lines up to the blank line that ends them; the request line
                        // alone identifies the picture asked for.
                        while (!in.readLine().isEmpty()) {
                            // the rest of the headers
                        }
                        asked.add(request);
                        // A request is answered only when the same request line has been seen more
                        // than three times; for example the fourth attempt at main.jpg gives a
                        // frequency of 4 and is served, while attempts one to three are dropped.
                        if (Collections.frequency(asked, request) > 3) {
                            OutputStream out = socket.getOutputStream();
                            // Content-Length and Connection: close tell the client exactly how
                            // many bytes follow and that the socket ends after them.
                            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + png.length + "\r\nConnection: close\r\n\r\n")
                                    .getBytes("US-ASCII"));
                            out.write(png);
                            out.flush();
                        }
                    } catch (IOException e) {
                        // Closing the ServerSocket at the end of the try block makes accept throw,
                        // which ends this thread.
                        return;
                    }
                }
            }).start();
            String base = "http://127.0.0.1:" + flaky.getLocalPort();
            // Both the main picture and the contract picture point at the flaky server, so both
            // downloads must retry at least three times before they succeed.
            JSONObject house = storedHouse(user).put("mainPics", new JSONArray().put(base + "/main.jpg"))
                    .put("outPics", new JSONArray()).put("isExclusive", "是")
                    .put("agentPics", new JSONArray().put(base + "/contract.jpg"));
            UpdateHouseActivity activity = Robolectric.buildActivity(UpdateHouseActivity.class,
                    new Intent(app, UpdateHouseActivity.class).putExtra("houseId", house.getString("id"))).setup().get();
            GridView mainGrid = activity.findViewById(R.id.deciation_mainPics);
            GridView contractGrid = activity.findViewById(R.id.deciation_exclusive);
            // A main grid count of 2 means the picture arrived, and the contract picture counts as
            // downloaded only once the screen has written it to its files directory under this
            // name.
            Backend.waitFor("both pictures", () -> mainGrid.getAdapter() != null && mainGrid.getAdapter().getCount() == 2
                    && contractGrid.getAdapter() != null
                    && new File(activity.getFilesDir(), "ExclusiveHouseImg_0_contract.jpg").exists());
        }
    }

    @Test
    public void previewShowsThePickedPictures() throws Exception {
        login("13800070006");
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
        pickPictures(activity, R.id.publish_mainroom_pic_grid, picture("p1", 0xAA0000), picture("p2", 0x00AA00));
        GridView grid = activity.findViewById(R.id.publish_mainroom_pic_grid);
        // The overlay on item 1 opens the preview for the second of the two pictures.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.overlay).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PreviewGalleryActivity.class.getName(), preview.getComponent().getClassName());

        // The gallery is built from the exact intent the publish screen started, so it sees the
        // same extras.
        PreviewGalleryActivity gallery = Robolectric.buildActivity(PreviewGalleryActivity.class, preview).setup().get();
        ViewPager pager = gallery.findViewById(R.id.image_show_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager must open on the tapped picture, at position 1, not at the first one.
        assertEquals(1, pager.getCurrentItem());
        List<String> shown = new ArrayList<>();
        // The "data" extra holds the picked paths joined by commas, so splitting it gives one
        // entry per picture.
        for (String path : preview.getStringExtra("data").split(",")) {
            shown.add(path);
        }
        assertEquals(2, shown.size());
    }
    @Test
    public void locationThenVillageSearchFillsTheVillage() throws Exception {
        login("13800070007");
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
        activity.findViewById(R.id.village_layout).performClick();
        // The village search is refused until a region has been chosen.
        assertEquals("请先选择区域信息后再选择小区", ShadowToast.getTextOfLatestToast());

        // The location picker opens on its first province, city and county.
        activity.findViewById(R.id.region).performClick();
        // Confirming without scrolling takes the picker's first province, city and county, shown
        // joined by commas.
        ShadowDialog.getLatestDialog().findViewById(R.id.location_picker_btn_confirm).performClick();
        assertEquals("上海,上海,浦东", text(activity, R.id.indoor_cityzone));

        activity.findViewById(R.id.village_layout).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.id_village_search_input)).setText("滨江");
        EasyPickerView picker = search.findViewById(R.id.pick_view);
        // The list is the typed text, then the server's matches in the picked county.
        Backend.waitFor("villages", () -> picker.getCurIndex() == 0);
        // Drag the list up by one row, slowly, as a finger does.
        long time = 0;
        // A press at y 300 starts the drag; the loop then moves it upward.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, 50, 300, 0));
        float y = 300;
        // The loop stops once the second row is current or the finger reaches the top, so it
        // cannot run forever if the list never moves.
        while (picker.getCurIndex() != 1 && y > 0) {
            y -= 2;
            // One second between events keeps the drag slow, so releasing it does not fling the
            // list past the next row.
            time += 1000;
            picker.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        // Lifting at the last position ends the drag where the wanted row is selected.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, time + 1000, MotionEvent.ACTION_UP, 50, y, 0));
        search.findViewById(R.id.id_select_button).performClick();
        // Row 1 is the server's first match after the typed text, and selecting it fills the
        // village field with that name.
        assertEquals("仁恒滨江园", text(activity, R.id.publish_village));
    }

    @Test
    public void locationPickerAtAnUnlistedProvinceGivesTheShownPlace() throws Exception {
        login("13800070013");
        // The saved user location is set before the screen is built, and the assert shows the
        // picker still gives the first entries it shows.
        SharedPreferencesUtils.setParam(app, "device_const_data_user_province", "福建");
        SharedPreferencesUtils.setParam(app, "device_const_data_user_city", "厦门");
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
        activity.findViewById(R.id.region).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.location_picker_btn_confirm).performClick();
        assertEquals("上海,上海,浦东", text(activity, R.id.indoor_cityzone));
    }

    @Test
    public void houseCodeCheckShowsWhatTheServerHolds() throws Exception {
        State.User user = login("13800070008");
        SharedPreferencesUtils.setParam(app, "device_const_data_isBindWx", "1");
        // A stored house with this 8-digit code gives the server one record to report for the code
        // the test types.
        storedHouse(user).put("houseCode8", "87654321");
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
        type(activity, R.id.publish_housecode_8num_edt, "87654321");
        activity.findViewById(R.id.check_8_house_code_button).performClick();
        // The check first asks for confirmation, and the lookup runs only after it is accepted.
        ShadowDialog.getLatestDialog().findViewById(R.id.cfi_confirm).performClick();
        Backend.waitFor("house code info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.house_code_webview) != null);
        WebView info = ShadowDialog.getLatestDialog().findViewById(R.id.house_code_webview);
        // The result is loaded as HTML through loadDataWithBaseURL, so the shadow returns the
        // exact markup given to the WebView.
        String html = shadowOf(info).getLastLoadDataWithBaseURL().data;
        // The HTML must echo the code, the stored house's title and a count of one registered
        // house, and it is passed as the message so a failure shows the markup.
        assertTrue(html, html.contains("87654321") && html.contains("旧标题") && html.contains("已登记 1 套"));
    }

    @Test
    public void houseCodeCheckOfAMalformedCodeShowsTheRefusal() throws Exception {
        login("13800070009");
        SharedPreferencesUtils.setParam(app, "device_const_data_isBindWx", "1");
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
        // A code with letters and too few digits must bring back the format refusal instead of the
        // result dialog.
        type(activity, R.id.publish_housecode_8num_edt, "12ab");
        activity.findViewById(R.id.check_8_house_code_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cfi_confirm).performClick();
        Backend.waitFor("refusal", () -> "房源编码格式错误".equals(ShadowToast.getTextOfLatestToast()));
    }
    @Test
    public void publishExclusiveHouseWithContractPeriodAndPicture() throws Exception {
        login("13800070010");
        PublishActivity activity = fillForm("独家委托两房");
        // Ticking exclusive switches the form to the 13-digit code and the contract period and
        // picture fields.
        activity.findViewById(R.id.publish_exclusive_ck).performClick();
        type(activity, R.id.publish_housecode_13num_edt, "123456789012345");
        activity.findViewById(R.id.contractTime_layout).performClick();
        Dialog period = ShadowDialog.getLatestDialog();
        ((EditText) period.findViewById(R.id.dialog_contract_time_setting_start_year)).setText("2026");
        ((EditText) period.findViewById(R.id.dialog_contract_time_setting_start_month)).setText("1");
        ((EditText) period.findViewById(R.id.dialog_contract_time_setting_start_day)).setText("1");
        ((EditText) period.findViewById(R.id.dialog_contract_time_setting_end_year)).setText("2027");
        ((EditText) period.findViewById(R.id.dialog_contract_time_setting_end_month)).setText("1");
        ((EditText) period.findViewById(R.id.dialog_contract_time_setting_end_day)).setText("1");
        period.findViewById(R.id.dialog_contract_time_setting_confirm).performClick();
        // The period dialog formats both days with padded months and days, joined by 至.
        assertEquals("2026-01-01 至 2027-01-01", text(activity, R.id.indoor_contract));
        pickPictures(activity, R.id.publish_mainroom_pic_grid, picture("exmain", 0x884422));
        // a contract picture taken back is asked for again
        pickPictures(activity, R.id.publish_agent_certificate_pic_grid, picture("wrongcontract", 0x224488));
        GridView contractGrid = activity.findViewById(R.id.publish_agent_certificate_pic_grid);
        // Deleting the only contract picture leaves the exclusive form without one, so the next
        // submit must be refused with the contract message.
        contractGrid.getAdapter().getView(0, null, contractGrid).findViewById(R.id.cancelImg).performClick();
        activity.findViewById(R.id.publish_submit).performClick();
        Backend.waitFor("refusal", () -> "请选择合同起止时间并添加一张合同照片".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, a second contract picture is picked into the now empty grid, and the
        // following submit succeeds.
        pickPictures(activity, R.id.publish_agent_certificate_pic_grid, picture("contract", 0x448822));

        activity.findViewById(R.id.publish_submit).performClick();
        Backend.waitFor("publish done", () -> "上传房源成功".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject house = server.state.find("houses", "houseTitle", "独家委托两房");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("是", house.getString("isExclusive"));
        assertEquals("123456789012345", house.getString("houseCode13"));
        // Although fillForm typed an 8-digit code, an exclusive house is stored with an empty one.
        assertEquals("", house.getString("houseCode8"));
        // Each day is parsed as local midnight in the default time zone, and its milliseconds are
        // divided by 1000, so the screen must store whole seconds computed in that same zone.
        assertEquals(String.valueOf(day.parse("2026-01-01").getTime() / 1000), house.getString("agentStartTime"));
        assertEquals(String.valueOf(day.parse("2027-01-01").getTime() / 1000), house.getString("agentEndTime"));
        assertEquals(1, house.getJSONArray("mainPics").length());
        assertEquals(1, house.getJSONArray("agentPics").length());
    }
    /** A picture too big to be copied unchanged (over 200 KB), so the screen compresses it. */
    private static String bigPicture(String name) throws Exception {
        // 400 by 400 pixels at three bytes each is 480,000 bytes before compression.
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the noise, and so the file size, the same on every run.
        java.util.Random random = new java.util.Random(7);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                // Random noise leaves PNG compression little to remove, so the file stays well
                // above the limit.
                image.setRGB(x, y, random.nextInt(0xFFFFFF));
            }
        }
        File file = File.createTempFile("pic_" + name, ".png");
        ImageIO.write(image, "png", file);
        // Guards the premise: if the file came out at 200 KB or less, the screen would not
        // compress it and the test would check nothing.
        assertTrue(file.length() > 200 * 1024);
        return file.getPath();
    }

    @Test
    public void publishWaitsForEveryCompressedPicture() throws Exception {
        login("13800070011");
        PublishActivity activity = fillForm("大图房源");
        // One large and one small picture, so the two take different paths before upload.
        pickPictures(activity, R.id.publish_mainroom_pic_grid, bigPicture("big1"), picture("small1", 0x123456));
        activity.findViewById(R.id.publish_submit).performClick();
        Backend.waitFor("publish done", () -> "上传房源成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject house = server.state.find("houses", "houseTitle", "大图房源");
        // Two stored pictures show that the submit waited for the compressed one too, rather than
        // sending only the picture that was ready first.
        assertEquals(2, house.getJSONArray("mainPics").length());
    }
}
