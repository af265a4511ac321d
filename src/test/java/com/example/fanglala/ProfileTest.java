/*
 * Robolectric tests drive the profile screen and each editor it opens against a StubServer, then
 * check both the server's State and what the profile shows after it fetches again. Each test first
 * calls login to create a user and store its token and flags in SharedPreferences, then
 * openProfile. tap clicks an entry, asserts which editor the captured Intent names, and builds
 * that editor from the same Intent. save waits for the editor to finish, and backToProfile forces
 * and awaits a fresh fetch. The picture helpers write files into the external cache and hand their
 * paths back as an activity result, the way a picker would.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fanglala.Activity.AgentAuActivity;
import com.example.fanglala.Activity.EditAgentAddressActivity;
import com.example.fanglala.Activity.EditAgentCompanyActivity;
import com.example.fanglala.Activity.EditAgentDescActivity;
import com.example.fanglala.Activity.EditAgentLabelActivity;
import com.example.fanglala.Activity.EditAgentManifestoActivity;
import com.example.fanglala.Activity.EditAgentStoreActivity;
import com.example.fanglala.Activity.EditAgentVillageActivity;
import com.example.fanglala.Activity.EditCityAreaZoneActivity;
import com.example.fanglala.Activity.EditNicknameActivity;
import com.example.fanglala.Activity.EditUserConcernActivity;
import com.example.fanglala.Activity.EditUserGenderActivity;
import com.example.fanglala.Activity.EditUserInterestActivity;
import com.example.fanglala.Activity.UpdateAgentAuActivity;
import com.example.fanglala.Activity.UserIdentifyActivity;
import com.example.fanglala.Activity.UserInfoActivity;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.State;
import backend.StubServer;

/** The profile, its editors, the avatar, the real-name check and agent certification. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * One server is shared by all tests. Each test logs in with a different phone number, so the
     * users added to its state stay apart.
     */
    private final StubServer server = Backend.server();
    private Application app;
    /**
     * Set by openProfile. tap, text and backToProfile all read it, so a test must open the profile
     * before using them.
     */
    private ActivityController<UserInfoActivity> profile;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the user on the server with password "pw" plus the phone, and stores a token for
     * that user. It also stores the agent flag as "1" or "0" and a username and phone the profile
     * reads. For example, login("13900050001", false) stores username "user13900050001", which
     * buyerAndAgentSeeTheirOwnLayout expects in tv_username.
     */
    private State.User login(String phone, boolean agent) {
        State.User user = server.state.addUser(phone, "pw" + phone);
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(user));
        SharedPreferencesUtils.setParam(app, "isAgent", agent ? "1" : "0");
        SharedPreferencesUtils.setParam(app, "device_const_data_username", "user" + phone);
        SharedPreferencesUtils.setParam(app, "device_const_data_phonenumber", phone);
        return user;
    }

    /** Opens the profile and waits until it shows the server's answer. */
    private UserInfoActivity openProfile() {
        // setup() takes the activity through create, start and resume, so the profile request is
        // already under way when it returns.
        profile = Robolectric.buildActivity(UserInfoActivity.class).setup();
        final TextView area = profile.get().findViewById(R.id.tv_addr);
        // The area field gets a dash once the answer is shown; cityAreaZonePickedAndSaved shows it
        // as three parts joined by dashes.
        Backend.waitFor("the profile", () -> area.getText().toString().contains("-"));
        return profile.get();
    }

    /** Back on the profile after an editor closed: it fetches the profile again. */
    private UserInfoActivity backToProfile() {
        // Clearing the field first means text left from the previous fetch cannot satisfy the wait
        // below.
        TextView area = profile.get().findViewById(R.id.tv_addr);
        area.setText("");
        // Pausing and resuming runs the screen's resume path, which fetches the profile again, as
        // the helper's comment says.
        profile.pause().resume();
        Backend.waitFor("the profile again", () -> area.getText().toString().contains("-"));
        return profile.get();
    }

    /** Taps a profile entry and starts the editor it asks for, with the same Intent. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T tap(int entry, Class<T> editor) {
        profile.get().findViewById(entry).performClick();
        // getNextStartedActivity removes the Intent it returns, so each tap consumes exactly one
        // started activity. If the click started nothing, the result is null and the next line
        // throws.
        Intent intent = shadowOf(profile.get()).getNextStartedActivity();
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        // Building from the captured Intent hands the editor whatever extras the profile put in,
        // such as the current value it prefills.
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    private void save(Activity editor, int button) {
        editor.findViewById(button).performClick();
        // Finishing is taken as the sign that the server accepted the save, so the server state
        // can be checked right after this returns.
        Backend.waitFor("the editor to close", editor::isFinishing);
    }

    private String text(int id) {
        return ((TextView) profile.get().findViewById(id)).getText().toString();
    }

    /**
     * Every child is cast to TextView, so a group holding any other kind of view throws
     * ClassCastException here.
     */
    private List<String> texts(ViewGroup group) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            found.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return found;
    }

    /**
     * Returns the first dialog of the given type in the order ShadowDialog lists shown dialogs,
     * and fails the test when there is none.
     */
    private Dialog latestDialog(Class<? extends Dialog> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                return dialog;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Writes eight bytes. avatarUploaded expects the uploaded file to be exactly eight bytes long,
     * so the two must change together.
     */
    private File picture(String name) throws Exception {
        File file = new File(app.getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4});
        }
        return file;
    }

    /**
     * The result is delivered against the Intent the activity started last, so the click that
     * opens the picker must come right before this call. The chosen path travels as a one-element
     * list under "result".
     */
    private void pickPicture(Activity activity, int requestCode, File file) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        Intent chosen = new Intent();
        chosen.putStringArrayListExtra("result", paths);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, chosen);
        // Idling the main looper runs the work the result handler posted before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void buyerAndAgentSeeTheirOwnLayout() {
        login("13900050001", false);
        UserInfoActivity info = openProfile();
        assertEquals(View.VISIBLE, info.findViewById(R.id.linlayout_nonagent).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.linlayout_agent).getVisibility());
        assertEquals("user13900050001", text(R.id.tv_username));
        assertEquals("13900050001", text(R.id.tv_user_phone));
    }

    @Test
    public void leavingTheProfileBeforeItArrivesIsHarmless() {
        // The test passes as long as nothing fails while the late answer reaches a destroyed
        // screen.
        login("13900050025", false);
        // the stand-in answers only once the lock is free, so the reply comes after the screen is gone
        synchronized (server.state) {
            Robolectric.buildActivity(UserInfoActivity.class).setup().pause().stop().destroy();
        }
        // Used as a plain one-second wait, during which the delayed reply arrives after the
        // activity was destroyed.
        long end = System.currentTimeMillis() + 1000;
        Backend.waitFor("the late profile", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void nicknameSaved() {
        State.User user = login("13900050002", false);
        openProfile();
        EditNicknameActivity editor = tap(R.id.btn_username, EditNicknameActivity.class);
        // The editor opens prefilled with the name that login stored.
        assertEquals("user13900050002", ((EditText) editor.findViewById(R.id.edit_nickname_edit)).getText().toString());
        ((EditText) editor.findViewById(R.id.edit_nickname_edit)).setText("小王");
        save(editor, R.id.edit_nickname_submit_button);
        // The server is checked before returning to the profile, because save has already waited
        // for the editor to finish.
        assertEquals("小王", user.profile.optString("userName"));
        backToProfile();
        assertEquals("小王", text(R.id.tv_username));
    }

    @Test
    public void nicknameWithSymbolsRefused() {
        State.User user = login("13900050003", false);
        openProfile();
        EditNicknameActivity editor = tap(R.id.btn_username, EditNicknameActivity.class);
        ((EditText) editor.findViewById(R.id.edit_nickname_edit)).setText("王!");
        // No save helper here: the refusal happens without closing the editor, so idling the main
        // looper is enough before the asserts.
        editor.findViewById(R.id.edit_nickname_submit_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!editor.isFinishing());
        // A new user has no userName, and optString returns "" for a missing key, so this shows
        // nothing was stored.
        assertEquals("", user.profile.optString("userName"));
    }

    @Test
    public void genderSaved() {
        State.User user = login("13900050004", false);
        openProfile();
        EditUserGenderActivity editor = tap(R.id.btn_usersex, EditUserGenderActivity.class);
        editor.findViewById(R.id.male_checkbox).performClick();
        save(editor, R.id.gender_edit_page_submit_layout);
        // The server stores "1" for male, and the profile shows the matching label once it fetches
        // again.
        assertEquals("1", user.profile.optString("gender"));
        backToProfile();
        assertEquals("男", text(R.id.tv_usersex));
    }

    @Test
    public void concernsSavedUpToThree() {
        State.User user = login("13900050005", false);
        openProfile();
        EditUserConcernActivity editor = tap(R.id.linlayout_concerns, EditUserConcernActivity.class);
        ViewGroup group = editor.findViewById(R.id.concern_edit_page_text_group);
        // The four labels come from the server, so the test waits until all of them are in the
        // group.
        Backend.waitFor("the focus labels", () -> group.getChildCount() == 4);
        // All four are clicked, but only three may be chosen. The fourth click is refused with the
        // toast below, and the saved value holds the first three joined by commas in click order.
        for (int i = 0; i < 4; i++) {
            group.getChildAt(i).performClick();
        }
        assertEquals("最多只能选择三个关注标签！", ShadowToast.getTextOfLatestToast());
        save(editor, R.id.concern_edit_page_submit_layout);
        assertEquals("一室,二室,三室", user.profile.optString("userFocused"));
        UserInfoActivity info = backToProfile();
        // The profile shows each saved concern as its own child view, in the saved order.
        assertEquals(List.of("一室", "二室", "三室"), texts(info.findViewById(R.id.linlayout_concerns)));
    }

    @Test
    public void interestSaved() {
        State.User user = login("13900050006", false);
        openProfile();
        EditUserInterestActivity editor = tap(R.id.linlayout_interests, EditUserInterestActivity.class);
        ViewGroup group = editor.findViewById(R.id.edit_user_interest_tag_group);
        Backend.waitFor("the interest labels", () -> group.getChildCount() == 4);
        // Only the second label, at index 1, is chosen, so the saved value is that single name.
        group.getChildAt(1).performClick();
        save(editor, R.id.edit_user_interest_save_layout);
        assertEquals("徐汇", user.profile.optString("userInterested"));
        UserInfoActivity info = backToProfile();
        assertEquals(List.of("徐汇"), texts(info.findViewById(R.id.linlayout_interests)));
    }

    @Test
    public void agentAddressStoreDescAndManifestoSaved() {
        State.User user = login("13900050007", true);
        openProfile();
        // Four editors are used one after another. Each tap consumes the Intent its click started,
        // and each save waits for that editor to close.
        EditAgentAddressActivity address = tap(R.id.btn_agentaddress, EditAgentAddressActivity.class);
        ((EditText) address.findViewById(R.id.edit_address)).setText("天河路1号");
        save(address, R.id.editAddr_save);
        EditAgentStoreActivity store = tap(R.id.btn_agentstore, EditAgentStoreActivity.class);
        ((EditText) store.findViewById(R.id.edit_store_name_edit)).setText("体育西门店");
        save(store, R.id.edit_store_submit_button);
        EditAgentDescActivity desc = tap(R.id.btn_mybody, EditAgentDescActivity.class);
        ((EditText) desc.findViewById(R.id.description_edit)).setText("十年经验");
        save(desc, R.id.save_layout);
        EditAgentManifestoActivity manifesto = tap(R.id.btn_mymanifesto, EditAgentManifestoActivity.class);
        ((EditText) manifesto.findViewById(R.id.manifesto_edit)).setText("诚信为本");
        save(manifesto, R.id.save_layout);
        // Description and manifesto are checked on the server; address and store are checked on
        // the refreshed profile instead.
        assertEquals("十年经验", user.profile.optString("userDesc"));
        assertEquals("诚信为本", user.profile.optString("userPersonalManifesto"));
        backToProfile();
        assertEquals("天河路1号", text(R.id.tv_agentaddress));
        assertEquals("体育西门店", text(R.id.tv_agentstore));
        // Reopening the editors shows they prefill from the saved profile rather than starting
        // empty.
        EditAgentDescActivity again = tap(R.id.btn_mybody, EditAgentDescActivity.class);
        assertEquals("十年经验", ((EditText) again.findViewById(R.id.description_edit)).getText().toString());
        EditAgentManifestoActivity manifestoAgain = tap(R.id.btn_mymanifesto, EditAgentManifestoActivity.class);
        assertEquals("诚信为本", ((EditText) manifestoAgain.findViewById(R.id.manifesto_edit)).getText().toString());
    }

    @Test
    public void companyPickedAndSaved() {
        State.User user = login("13900050008", true);
        openProfile();
        EditAgentCompanyActivity editor = tap(R.id.btn_company, EditAgentCompanyActivity.class);
        // Opens the company search dialog, which loads its list from the server.
        editor.findViewById(R.id.company_layout).performClick();
        Dialog picker = latestDialog(com.example.fanglala.View.CompanySearchView.class);
        TextView company = editor.findViewById(R.id.company_text);
        // Confirm is clicked again on each check because the list may not have loaded yet. The
        // loop ends once a confirm fills company_text, which picks the first company offered.
        Backend.waitFor("the companies", () -> {
            picker.findViewById(R.id.dialog_company_search_confirm).performClick();
            return company.getText().length() > 0;
        });
        String picked = company.getText().toString();
        assertEquals("链家地产", picked);
        // The picked name is stored as agentCompany and later shown on the profile as the same
        // text.
        save(editor, R.id.save_layout);
        assertEquals(picked, user.profile.optString("agentCompany"));
        backToProfile();
        assertEquals(picked, text(R.id.tv_company));
    }

    @Test
    public void cityAreaZonePickedAndSaved() {
        State.User user = login("13900050009", true);
        openProfile();
        EditCityAreaZoneActivity editor = tap(R.id.btn_city, EditCityAreaZoneActivity.class);
        // The location picker loads its cities, areas and zones from the server, so confirm is
        // retried until the full three-part text appears.
        editor.findViewById(R.id.edit_city_area_zone_picker_button).performClick();
        Dialog picker = latestDialog(com.example.fanglala.View.AgentLocationPicker.class);
        Backend.waitFor("the zones", () -> {
            picker.findViewById(R.id.location_picker_confirm).performClick();
            return ((TextView) editor.findViewById(R.id.edit_city_area_zone_txt)).getText().toString().equals("上海-浦东-陆家嘴");
        });
        save(editor, R.id.edit_city_area_zone_submit_button);
        // Only the last part is checked on the server under "zone"; the profile shows all three
        // joined by dashes.
        assertEquals("陆家嘴", user.profile.optString("zone"));
        backToProfile();
        assertEquals("上海-浦东-陆家嘴", text(R.id.tv_addr));
    }

    @Test
    public void villagesPickedAndSaved() throws Exception {
        State.User user = login("13900050010", true);
        // City, area and zone are set first because the village picker refuses to open without
        // them, as villagesNeedCityAreaFirst shows. Two villages are preset as the current list.
        user.profile.put("city", "上海").put("area", "浦东").put("zone", "陆家嘴").put("agentVillages", "张江汤臣豪园,徐汇苑");
        openProfile();
        EditAgentVillageActivity editor = tap(R.id.btn_agentvillages, EditAgentVillageActivity.class);
        ViewGroup group = editor.findViewById(R.id.edit_village_container);
        // The last child of the container is the entry that opens the village picker.
        group.getChildAt(group.getChildCount() - 1).performClick();
        Dialog picker = latestDialog(com.example.fanglala.View.AgentVillagePicker.class);
        // Confirm is retried until the picked village shows in the container.
        Backend.waitFor("the villages", () -> {
            picker.findViewById(R.id.village_picker_confirm).performClick();
            return texts(group).contains("仁恒滨江园");
        });
        save(editor, R.id.edit_village_submit_button);
        // The saved list is the first preset village followed by the picked one; the second preset
        // village is not in it.
        assertEquals("张江汤臣豪园,仁恒滨江园", user.profile.optString("agentVillages"));
        backToProfile();
        assertEquals("张江汤臣豪园,仁恒滨江园", text(R.id.tv_agentvillages));
    }

    @Test
    public void labelPickedAndSaved() {
        State.User user = login("13900050011", true);
        openProfile();
        EditAgentLabelActivity editor = tap(R.id.btn_agentlabels, EditAgentLabelActivity.class);
        ViewGroup group = editor.findViewById(R.id.label_container);
        // As with villages, the last child in the label container opens the picker.
        group.getChildAt(group.getChildCount() - 1).performClick();
        Dialog picker = latestDialog(com.example.fanglala.View.SpecialistLabelPicker.class);
        Backend.waitFor("the labels", () -> {
            picker.findViewById(R.id.confirmAgentLabel).performClick();
            return texts(group).toString().contains("二手房");
        });
        save(editor, R.id.save_layout);
        // agentLabelIds holds the label text, and the profile shows the stored value unchanged.
        assertTrue(user.profile.optString("agentLabelIds").contains("二手房"));
        backToProfile();
        assertEquals(user.profile.optString("agentLabelIds"), text(R.id.tv_agentlabel));
    }

    @Test
    public void avatarUploaded() throws Exception {
        State.User user = login("13900050012", false);
        UserInfoActivity info = openProfile();
        // The click starts the picture picker, which pickPicture answers with request code 1.
        info.findViewById(R.id.btn_choose_user_head).performClick();
        pickPicture(info, 1, picture("me.png"));
        Backend.waitFor("the upload", () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        String url = user.profile.optString("avatar");
        assertTrue(url.contains("me.png"));
        // The stored name is everything after "/files/", whose seven characters are skipped. Its
        // length of 8 matches the bytes picture wrote, so the small file was uploaded unchanged.
        assertEquals(8, server.file(url.substring(url.indexOf("/files/") + 7)).length);
    }

    @Test
    public void avatarUploadAnsweredWithAnHttpErrorClosesItsProgress() throws Exception {
        login("13900050026", false);
        UserInfoActivity info = openProfile();
        // apiUrl is a static field shared by all tests, so it is restored in finally even if an
        // assert fails.
        String api = ConstUtils.apiUrl;
        // the stand-in's file server answers 404 for a file it does not hold
        ConstUtils.apiUrl = server.baseUrl() + "/files/none";
        try {
            info.findViewById(R.id.btn_choose_user_head).performClick();
            pickPicture(info, 1, picture("refused.png"));
            Backend.waitFor("network error", () -> "网络不给力，请刷新".equals(ShadowToast.getTextOfLatestToast()));
            // The latest dialog is the upload progress, and it must be closed once the error toast
            // has shown.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            ConstUtils.apiUrl = api;
        }
    }

    @Test
    public void realNameCheckSubmitted() throws Exception {
        State.User user = login("13900050013", false);
        openProfile();
        // Fills the name and an 18-character ID number, picks the ID photo, then submits and waits
        // for the screen to close.
        UserIdentifyActivity identify = tap(R.id.btn_user_verify, UserIdentifyActivity.class);
        ((EditText) identify.findViewById(R.id.edit_name)).setText("张三");
        ((EditText) identify.findViewById(R.id.edit_id_number)).setText("44010619900101123X");
        identify.findViewById(R.id.view_photo_content).performClick();
        pickPicture(identify, 1, picture("id.png"));
        save(identify, R.id.btn_submit);
        // find returns the row whose userId matches; the ID number is stored under the key IdNum.
        JSONObject check = server.state.find("realNameChecks", "userId", user.id);
        assertEquals("44010619900101123X", check.getString("IdNum"));
        backToProfile();
        // After submitting, the profile shows the check as under review.
        assertEquals("审核中", text(R.id.tv_user_verify));
    }

    @Test
    public void realNameCheckRefusesShortIdNumber() throws Exception {
        State.User user = login("13900050014", false);
        openProfile();
        UserIdentifyActivity identify = tap(R.id.btn_user_verify, UserIdentifyActivity.class);
        ((EditText) identify.findViewById(R.id.edit_name)).setText("张三");
        ((EditText) identify.findViewById(R.id.edit_id_number)).setText("4401061990");
        identify.findViewById(R.id.view_photo_content).performClick();
        pickPicture(identify, 1, picture("id2.png"));
        identify.findViewById(R.id.btn_submit).performClick();
        assertEquals("身份证号输入不符合要求，请重新输入", ShadowToast.getTextOfLatestToast());
        assertEquals(null, server.state.find("realNameChecks", "userId", user.id));
    }

    @Test
    public void agentCertificationSubmittedThenShownForResubmission() throws Exception {
        State.User user = login("13900050015", true);
        openProfile();
        AgentAuActivity au = tap(R.id.btn_agentverify, AgentAuActivity.class);
        // The click is repeated inside the wait because the certificate types load from the
        // server. It ends once the latest dialog holds a list of four types.
        Backend.waitFor("the certificate types", () -> {
            au.findViewById(R.id.certificate_type_layout).performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.certificate_INFO_list) != null
                    && ((android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.certificate_INFO_list)).getCount() == 4;
        });
        android.widget.ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.certificate_INFO_list);
        // Picks the first type; its name is what the stored check must carry afterwards.
        types.performItemClick(types.getChildAt(0), 0, 0);
        ((EditText) au.findViewById(R.id.real_name_input)).setText("李四");
        ((EditText) au.findViewById(R.id.id_num_input)).setText("440106199001011234");
        ((EditText) au.findViewById(R.id.start_year_input)).setText("2015");
        // Each of the three photo areas starts a picker right before pickPicture answers it, with
        // request codes 1, 2 and 3.
        au.findViewById(R.id.agent_au_check_photo_layout).performClick();
        pickPicture(au, 1, picture("cert.png"));
        au.findViewById(R.id.real_name_check_photo_layout).performClick();
        pickPicture(au, 2, picture("idcard.png"));
        au.findViewById(R.id.business_cert_layout).performClick();
        pickPicture(au, 3, picture("licence.png"));
        save(au, R.id.submit_button);
        // The stored check keeps the uploaded photo URL, which contains the local file name.
        JSONObject check = server.state.find("agentChecks", "userId", user.id);
        assertEquals("房地产经纪人", check.getString("agentCertificateTypeName"));
        assertTrue(check.getString("agentCertificatePhoto").contains("cert.png"));
        backToProfile();
        assertEquals("待审核", text(R.id.tv_agentverify));

        // The test marks the certification rejected on the server and adds a remark, then expects
        // the profile to show the rejected label.
        user.profile.put("agentCheckStatus", "3");
        check.put("remark", "证书照片不清晰");
        backToProfile();
        assertEquals("审核不通过", text(R.id.tv_agentverify));
        // With the rejected status, the same entry opens UpdateAgentAuActivity instead of
        // AgentAuActivity.
        UpdateAgentAuActivity update = tap(R.id.btn_agentverify, UpdateAgentAuActivity.class);
        TextView remark = update.findViewById(R.id.remark);
        // The update screen loads the last submission and fills the remark, name, ID number and
        // type from it.
        Backend.waitFor("the last submission", () -> remark.getText().toString().equals("证书照片不清晰"));
        assertEquals("李四", ((EditText) update.findViewById(R.id.real_name)).getText().toString());
        assertEquals("440106199001011234", ((EditText) update.findViewById(R.id.IDNumber)).getText().toString());
        assertEquals("房地产经纪人", ((TextView) update.findViewById(R.id.certificate_type_text)).getText().toString());

        // Each photo URL's last path segment names the local file the update screen downloads into
        // its files directory. All three must exist before resubmitting.
        for (String photo : new String[]{"agentCertificatePhoto", "IDNumberPhoto", "businessCertificatePhoto"}) {
            String url = check.getString(photo);
            File local = new File(update.getFilesDir(), url.substring(url.lastIndexOf('/') + 1));
            Backend.waitFor("the photo " + photo, local::exists);
        }
        ((EditText) update.findViewById(R.id.agent_start_year)).setText("2016");
        // Resubmitting sets the status back to "1" and adds a new agentChecks row, so the newest
        // row carries the changed start year.
        save(update, R.id.next);
        assertEquals("1", user.profile.getString("agentCheckStatus"));
        JSONObject again = server.state.table("agentChecks").get(server.state.table("agentChecks").size() - 1);
        assertEquals(user.id, again.getString("userId"));
        assertEquals("2016", again.getString("agentStartYear"));
        assertEquals("李四", again.getString("realName"));
    }

    /** A rejected agent certification on the server, its photos under the given address. */
    private void rejectedAgentCheck(State.User user, String photos) throws Exception {
        // The row has the fields the update screen reads. Each photo URL is the given prefix plus
        // a fixed file name, such as prefix + "cert.png".
        server.state.table("agentChecks").add(new JSONObject().put("userId", user.id).put("realName", "李四")
                .put("IDNumber", "440106199001011234").put("agentStartYear", "2015").put("agentWechatNum", "")
                .put("registerId", "").put("registerIdPhoto", "").put("agentCertificateTypeId", "1")
                .put("agentCertificateTypeName", "房地产经纪人").put("agentCertificatePhoto", photos + "cert.png")
                .put("IDNumberPhoto", photos + "idcard.png").put("businessCertificatePhoto", photos + "licence.png")
                .put("remark", "证书照片不清晰"));
        // Status "3" is what makes the profile show the rejected label and open the update screen.
        user.profile.put("agentCheckStatus", "3");
    }

    @Test
    public void agentCertificationUpdateRefusesALetterInTheIdNumber() throws Exception {
        State.User user = login("13900050023", true);
        // Places pictures on the server so that the URLs built from the prefix "/files/au-" have
        // files to download.
        for (String name : new String[]{"au-cert", "au-idcard", "au-licence"}) {
            server.placeholderPicture(name, java.awt.Color.GRAY);
        }
        rejectedAgentCheck(user, server.baseUrl() + "/files/au-");
        openProfile();
        UpdateAgentAuActivity update = tap(R.id.btn_agentverify, UpdateAgentAuActivity.class);
        // The names waited for are the last segments of those URLs, for example the prefix plus
        // "cert.png" gives "au-cert.png".
        for (String name : new String[]{"au-cert.png", "au-idcard.png", "au-licence.png"}) {
            Backend.waitFor("the photo " + name, new File(update.getFilesDir(), name)::exists);
        }
        ((EditText) update.findViewById(R.id.IDNumber)).setText("440106199a01011234");
        update.findViewById(R.id.next).performClick();
        assertEquals("身份证号输入不符合要求，请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(!update.isFinishing());
    }

    @Test
    public void agentCertificationUpdateAsksForPhotosThatCannotLoad() throws Exception {
        State.User user = login("13900050024", true);
        // The photos point at port 1 on the local host, so their downloads fail.
        rejectedAgentCheck(user, "http://127.0.0.1:1/files/");
        openProfile();
        UpdateAgentAuActivity update = tap(R.id.btn_agentverify, UpdateAgentAuActivity.class);
        Backend.waitFor("the photo failure", () -> "网络不给力，请刷新".equals(ShadowToast.getTextOfLatestToast()));
        update.findViewById(R.id.next).performClick();
        // Since no photo loaded, submitting asks for the licence photo first.
        assertEquals("请上传您的营业执照", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedEditShowsErrorMsg() {
        login("13900050016", true);
        openProfile();
        EditAgentStoreActivity store = tap(R.id.btn_agentstore, EditAgentStoreActivity.class);
        // The token is replaced after the editor opened, so the save request carries a token the
        // server does not know.
        SharedPreferencesUtils.setParam(app, "token", "stale");
        ((EditText) store.findViewById(R.id.edit_store_name_edit)).setText("门店");
        store.findViewById(R.id.edit_store_submit_button).performClick();
        // The server's error message State.BAD_TOKEN is shown to the user as a toast.
        Backend.waitFor("the refusal", () -> State.BAD_TOKEN.equals(ShadowToast.getTextOfLatestToast()));
        // The default "x" is not returned, so the key still exists and has been set to empty after
        // the refusal.
        assertEquals("", SharedPreferencesUtils.getParam(app, "token", "x"));
    }

    @Test
    public void cityAreaZoneSaveWithoutPickRefused() {
        State.User user = login("13900050017", true);
        openProfile();
        EditCityAreaZoneActivity editor = tap(R.id.btn_city, EditCityAreaZoneActivity.class);
        // Saving without a pick is refused on the screen itself: a toast, the editor stays open
        // and no city is stored.
        editor.findViewById(R.id.edit_city_area_zone_submit_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("请选择城市区域", ShadowToast.getTextOfLatestToast());
        assertTrue(!editor.isFinishing());
        assertEquals("", user.profile.optString("city"));
    }

    @Test
    public void villagesNeedCityAreaFirst() {
        login("13900050018", true);
        openProfile();
        EditAgentVillageActivity editor = tap(R.id.btn_agentvillages, EditAgentVillageActivity.class);
        ViewGroup group = editor.findViewById(R.id.edit_village_container);
        // Without a city and area on the profile, the picker entry only shows a toast.
        group.getChildAt(group.getChildCount() - 1).performClick();
        assertEquals("请先设置城市区域", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agentCertificationWithoutLicenceRefused() {
        State.User user = login("13900050019", true);
        openProfile();
        AgentAuActivity au = tap(R.id.btn_agentverify, AgentAuActivity.class);
        ((EditText) au.findViewById(R.id.real_name_input)).setText("李四");
        // With only the name filled in, the missing licence photo is what gets reported, and no
        // agentChecks row is written.
        au.findViewById(R.id.submit_button).performClick();
        assertEquals("请上传您的营业执照", ShadowToast.getTextOfLatestToast());
        assertTrue(!au.isFinishing());
        assertEquals(null, server.state.find("agentChecks", "userId", user.id));
    }

    @Test
    public void weChatBindingStartsBindModeOrShowsBound() {
        login("13900050020", false);
        // With the bind flag "0", the binding label is empty and a click switches wxAuthMode to 1.
        SharedPreferencesUtils.setParam(app, "device_const_data_isBindWx", "0");
        UserInfoActivity info = openProfile();
        assertEquals("", text(R.id.tv_user_binding));
        com.example.fanglala.Utils.ConstUtils.wxAuthMode = 0;
        info.findViewById(R.id.btn_user_binding).performClick();
        assertEquals(1, com.example.fanglala.Utils.ConstUtils.wxAuthMode);
        // wxAuthMode is static, so it is put back to 0 for later tests.
        com.example.fanglala.Utils.ConstUtils.wxAuthMode = 0;

        // Setting the flag to "1" and fetching again shows the bound label, and a click then only
        // shows a toast.
        SharedPreferencesUtils.setParam(app, "device_const_data_isBindWx", "1");
        backToProfile();
        assertEquals("已绑定", text(R.id.tv_user_binding));
        info.findViewById(R.id.btn_user_binding).performClick();
        assertEquals("已绑定微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void largeAvatarCompressedBeforeUpload() throws Exception {
        State.User user = login("13900050021", false);
        UserInfoActivity info = openProfile();
        // A 900 by 900 image of random pixels from seed 5 is the same on every run and compresses
        // poorly. That keeps the JPEG above 200 KB, which the assert checks before the upload.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(900, 900, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(5);
        for (int x = 0; x < 900; x++) {
            for (int y = 0; y < 900; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        File big = new File(app.getExternalCacheDir(), "big.jpg");
        javax.imageio.ImageIO.write(image, "jpg", big);
        assertTrue(big.length() > 200 * 1024);
        info.findViewById(R.id.btn_choose_user_head).performClick();
        pickPicture(info, 1, big);
        Backend.waitFor("the upload", () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        String url = user.profile.optString("avatar");
        int uploaded = server.file(url.substring(url.indexOf("/files/") + 7)).length;
        // A nonzero upload smaller than the source file shows the picture was compressed before
        // sending.
        assertTrue("uploaded " + uploaded, uploaded > 0 && uploaded < big.length());
    }

    @Test
    public void unsetGenderSavedAsTheFemaleShown() {
        State.User user = login("13900050022", false);
        openProfile();
        EditUserGenderActivity editor = tap(R.id.btn_usersex, EditUserGenderActivity.class);
        // A new user has no gender, and the editor shows female checked, so saving unchanged
        // stores "2".
        assertTrue(((CheckBox) editor.findViewById(R.id.female_checkbox)).isChecked());
        save(editor, R.id.gender_edit_page_submit_layout);
        assertEquals("2", user.profile.optString("gender"));
    }
}
