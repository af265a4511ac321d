/*
 * Shows four kinds of hall lists (hallType 0 to 2 are house lists, 3 is agents), fetched page by
 * page from one API endpoint with form-encoded POST requests, and lets the user narrow them
 * through six collapsible filter panels. Each request is enqueued with OkHttp, and its callback
 * reports back by sending a numbered Message to the static hallHandler. The handler updates lists,
 * adapters and the refresh layout, and the message code decides whether rows replace the list,
 * extend it or show the empty state. Filter panels write their choices into static string fields
 * ("lo,hi" ranges, several picks joined by "|", "all" or empty for no limit), and every request
 * builder reads those fields together with hallType and pageNum. createView must bind the views
 * and onFirstVisible must create the lists and adapters before any response reaches the handler,
 * because its cases use them directly.
 */
package com.example.fanglala.Fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Activity.AgentInfoActivity;
import com.example.fanglala.Activity.AuctionDetailActivity;
import com.example.fanglala.Activity.PublishDetailActivity;
import com.example.fanglala.Activity.SearchActivity;
import com.example.fanglala.Activity.ShareDetailActivity;
import com.example.fanglala.Adapter.EntityAdapter.AgentHallAdapter;
import com.example.fanglala.Adapter.EntityAdapter.AuctionHallAdapter;
import com.example.fanglala.Adapter.EntityAdapter.SearchAreaAdapter;
import com.example.fanglala.Adapter.EntityAdapter.SearchCountyAdapter;
import com.example.fanglala.Adapter.EntityAdapter.SearchLabelAdapter;
import com.example.fanglala.Adapter.EntityAdapter.SearchPriceAdapter;
import com.example.fanglala.Basic.BasicFragment;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.TextViewGroup;
import com.example.fanglala.Utils.ConstUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.BezierRadarHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 大厅的fragment
 */
public class HallFragment extends BasicFragment {
    /**
     * Chooses both the request action and the list adapter: 0 to 2 build AuctionHallAdapter with
     * this value passed in, and 3 builds AgentHallAdapter. It starts at 2, so loads made before
     * any tab click request doGetPublishList. Because it is static, a tab choice outlives the
     * fragment instance.
     */
    private static int hallType = 2; // 0:拍房, 1:分享, 2:房源, 3:经纪人
    /**
     * Every field in this class is static, so all instances share one set of views, lists and
     * filter values. Each createView call rebinds these view fields to the most recently inflated
     * layout, and the static hallHandler reaches them without holding a fragment reference.
     */
    private static RelativeLayout auctionTab;
    private static RelativeLayout auctionUnderline;
    private static TextView auctionTabText;
    private static RelativeLayout shareTab;
    private static RelativeLayout shareUnderline;
    private static TextView shareTabText;
    private static RelativeLayout publishTab;
    private static RelativeLayout publishUnderline;
    private static TextView publishTabText;
    private static RelativeLayout agentTab;
    private static TextView agentTabText;
    private static RelativeLayout agentHeaderLayout;
    /**
     * Written only by the list's scroll listener: the position of the first visible row and of the
     * last visible one, clamped to the final row index.
     */
    private static int firstVisibleItem;
    private static int lastVisibleItem;
    /**
     * Refresh container around the list. Its refresh and load-more listeners issue page requests,
     * and handler cases 6, 7 and 8 end its indicators.
     */
    private static RefreshLayout refreshLayout;
    /**
     * Each row is bound from a JSON string in hallItems. A new adapter is set on the first page of
     * every load, and appended pages only notify the current one.
     */
    private static ListView hallListView;
    /**
     * Recreated over hallItems on the first visit and in handler cases 1, 2 and 6. Case 7 only
     * notifies it after appending, so it must be the adapter that was built over the current
     * hallItems list.
     */
    private static AuctionHallAdapter auctionAdapter;  //拍房adapter
    private static AgentHallAdapter agentAdapter;  // 经纪人adapter
    /**
     * Handler case 2 shows it when a first page comes back empty, and case 1 hides it when rows
     * arrive. onFirstVisible and pull-to-refresh set it invisible, which keeps its layout space.
     */
    private static LinearLayout loadingView;

    // 列表绑定的数据
    private static ArrayList<String> hallItems;

    // 列表请求的参数, 每次筛选都会更改这些值
    private static int pageNum;
    /**
     * Sent as the searchKey field of every list request. onActivityResult sets it from the search
     * screen's result and uses "all" for an empty keyword, and resetFilters also sets "all".
     */
    private static String searchKey = "";
    /**
     * A "lo,hi" pair in the 万 unit shown in the price titles, for example "100,150". It is written
     * by a price row tap or by the custom min/max confirm, holds "all" for the 不限 row and is empty
     * after resetFilters. Ranges without an upper end use 9999999.
     */
    private static String priceRange = "";
    /**
     * Built by confirmMoreFilter from acreageChecked. For example, rows 1 and 2 give
     * "50,70|70,90", and an empty value means no acreage limit.
     */
    private static String acreageRange = "";
    /**
     * Built by confirmMoreFilter from floorChecked in the same "lo,hi" form joined by "|". It is
     * empty when no floor chip is checked.
     */
    private static String floorRange = "";
    /**
     * The chosen decoration names joined by "|" in decorationNames order. For example, rows 0 and
     * 3 give "毛坯|精装修".
     */
    private static String decorationLevel = "";
    /**
     * The chosen house type names joined by "|" in typeNames order, written by confirmMoreFilter.
     */
    private static String houseType = "";
    /**
     * A sort code from confirmMoreFilter: priceLow2High, priceHigh2Low or acreageHigh2Low. The
     * order chips clear each other when tapped, so it holds at most one code.
     */
    private static String orderType = "";
    /**
     * confirmAreaFilter writes the county's "area" value here. The refresh, load-more and
     * first-page builders all send it as the area field.
     */
    private static String areaCode = "all";  // 行政区名称
    /**
     * Zone ids used by the three house requests: one id, several joined by "|", or empty.
     * confirmAreaFilter writes it, and resetFilters and the 不限 county confirm clear it.
     */
    private static String houseZoneId = "";
    /**
     * Zone names, sent as houseZone only in agent requests, where an empty value goes out as
     * "all". resetFilters stores "all" directly, and the refresh and load-more builders turn a
     * stored "all" back to empty after building their body.
     */
    private static String houseZoneName = "";
    /**
     * Red packet range, sent only by share requests (hallType 1). It uses the same "lo,hi" form
     * with "all" for 不限 and is filled by a red packet row tap or by the custom confirm.
     */
    private static String shareMoneyRange = "";

    // 经纪人绑定的数据
    private static String agentLabel = "";  // 经纪人标签
    /**
     * Set by confirmBigVFilter to the "id" values of the checked bigVList rows joined by "|", or
     * "all". The agent request sends it as superVTypeId.
     */
    private static String superVType = ""; // 是否大V的类型id


    /**
     * Visible only while some panel is expanded, as set by refreshFilterViews. Its click runs the
     * confirm step of whichever panel is open.
     */
    private static RelativeLayout confirmBar; // 筛选框共用的确定bar

    //筛选框1
    private static RelativeLayout areaFilter;  // 区域父布局
    private static ArrayList<String> countyList; // 区域的县list
    private static ArrayList<String> zoneList; // 区域的圈子list
    private static SearchCountyAdapter countyAdapter; // 区域的县adapter
    private static SearchAreaAdapter zoneAdapter; // 区域的圈子adapter
    /**
     * Each of the six panels has one expanded flag like this. Every handler that opens a panel
     * clears the other five, so at most one flag is true, and confirmBar and refreshFilterViews
     * read them as a single choice.
     */
    private static boolean areaExpanded;  //区域是否展开
    private static LinearLayout areaPanel; // 区域展开的布局
    private static TextView areaText; // 区域text
    private static ImageView areaArrow; // 区域箭头
    private static Button areaConfirmButton;
    /**
     * Parallel to zoneList by position. Whenever a new zone adapter is made after a zone load or a
     * tab switch, it is rebuilt all false, which drops earlier zone picks.
     */
    private static boolean[] zoneChecked; // 圈子selector的状态list
    /**
     * Copied from the county adapter's selection in confirmAreaFilter. refreshFilterViews compares
     * the two, so a county that was tapped but not confirmed does not switch the area header to
     * the highlighted colour.
     */
    private static int selectedCountyIndex;  // 最终确定选中的县的index

    /**
     * Position 0 of this list is the 不限 county that handler case 3 inserts. Tapping another row
     * loads that county's zones into zoneListView.
     */
    private static ListView countyListView; // 区域的县listview
    private static ListView zoneListView; // 区域的圈子listview

    //筛选框2
    private static RelativeLayout priceFilter; // 价格父布局
    private static boolean priceExpanded; // 价格是否展开
    private static LinearLayout pricePanel; // 价格展开的布局
    private static TextView priceText; // 价格text
    private static ImageView priceArrow; // 价格箭头
    private static ListView priceListView; // 价格listview
    private static SearchPriceAdapter priceAdapter; // 价格adapter
    private static EditText priceMinEdit; // 价格编辑框
    private static EditText priceMaxEdit; // 价格编辑框
    private static Button priceConfirmButton; // 价格确认按钮
    /**
     * The price row titles. priceChecked and the range table in the price row click use the same
     * positions, so adding a row means extending all three.
     */
    private static String[] priceNames = new String[]{"不限", "100万元以下", "100-150万元", "150-200万元", "200-250万元", "250-300万元", "300-400万元",
            "400-500万元", "500-700万元", "700-1000万元", "1000-1500万元", "1500万元以上"}; // 价格名称list
    /**
     * Cleared by the custom price confirm and by resetFilters. A row tap marks exactly one entry.
     */
    private static boolean[] priceChecked = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false}; // 价格点击状态list

    //筛选框3
    private static RelativeLayout moreFilter; // 更多父布局
    private static boolean moreExpanded; // 更多是否展开
    private static ImageView moreArrow; // 更多箭头
    private static TextView moreText; // 更多text
    private static ScrollView moreScrollView; // 更多展开的布局
    private static TextViewGroup acreageGroup; // 面积TextViewGroup
    private static TextViewGroup floorGroup;  // 楼层TextViewGroup
    private static TextViewGroup decorationGroup; // 装修TextViewGroup
    private static TextViewGroup typeGroup; // 类型TextViewGroup
    private static TextViewGroup orderGroup; // 排序TextViewGroup
    /**
     * Each of the five more-panel groups pairs a names array with a checked array of the same
     * length. refreshMoreOptions draws chips from the pair, and confirmMoreFilter maps each
     * checked index to a request code, so the order here must match those mappings.
     */
    private static String[] floorNames = new String[]{"6层以下", "6-12层", "12层以上"};  // 楼层名称list
    private static boolean[] floorChecked = new boolean[]{false, false, false}; // 楼层点击状态list
    private static String[] decorationNames = new String[]{"毛坯", "简单装修", "中等装修", "精装修", "豪华装修"}; // 装修名称list
    private static boolean[] decorationChecked = new boolean[]{false, false, false, false, false};  //装修点击状态list
    private static String[] typeNames = new String[]{"住宅", "公寓", "别墅", "平房", "其他"};
    private static boolean[] typeChecked = new boolean[]{false, false, false, false, false};
    /**
     * Square-metre ranges. The codes confirmMoreFilter sends use 99999 as the open upper end of
     * the last row.
     */
    private static String[] acreageNames = new String[]{"50以下", "50-70", "70-90", "90-110", "110-130", "130-150", "150-200", "200以上"};
    private static boolean[] acreageChecked = new boolean[]{false, false, false, false, false, false, false, false};
    /**
     * Sort choices behave as single-select chips. The chip click clears every other order entry
     * after flipping the tapped one.
     */
    private static String[] orderNames = new String[]{"总价从低到高", "总价从高到低", "面积从大到小"};
    private static boolean[] orderChecked = new boolean[]{false, false, false};
    /**
     * Label rows as JSON strings carrying "labelName". Handler case 5 refills the list with its 不限
     * row at index 0.
     */
    private static ArrayList<String> labelList; // 中介标签list
    private static Button resetButton; // 重置button
    private static Button moreConfirmButton; // 更多确认button

    //筛选框4
    private static RelativeLayout redPacketFilter; // 红包金额父布局
    private static boolean redPacketExpanded; // 红包金额是否展开
    private static ImageView redPacketArrow; // 红包金额箭头
    private static TextView redPacketText; // 红包金额text
    private static LinearLayout redPacketPanel; // 红包金额展开的布局
    private static Button redPacketConfirmButton; // 红包金额确认button
    private static EditText redPacketMinEdit; // 红包金额编辑框
    private static EditText redPacketMaxEdit; // 红包金额编辑框
    private static ListView redPacketListView; // 红包金额listview
    private static SearchPriceAdapter redPacketAdapter; // 红包金额adapter
    /**
     * Red packet row titles. redPacketChecked and the range table in the red packet row click use
     * the same positions.
     */
    private static String[] redPacketNames = new String[]{"不限", "50元以下", "50-100元", "100-200元", "200-500元", "500万元以上"};
    private static boolean[] redPacketChecked = new boolean[]{false, false, false, false, false, false};

    //筛选框5
    private static RelativeLayout labelFilter; // 中介标签父布局
    private static boolean labelExpanded; // 中介标签是否展开
    private static ImageView labelArrow; // 中介标签箭头
    private static TextView labelText; // 中介标签text
    private static LinearLayout labelPanel; // 中介标签展开的布局
    private static Button labelConfirmButton; // 中介标签确认button
    private static ListView labelListView; // 中介标签listview
    /**
     * Rebuilt all false at labelList's size by handler case 5. confirmLabelFilter sets entries
     * true for checked rows.
     */
    private static boolean[] labelChecked; // 中介标签selector
    private static SearchLabelAdapter labelAdapter; // 中介标签adapter

    //筛选框6
    private static RelativeLayout bigVFilter; // 是否大V父布局
    private static boolean bigVExpanded; // 是否大V是否展开
    private static ImageView bigVArrow; // 是否大V箭头
    private static TextView bigVText; // 是否大V text
    private static LinearLayout bigVPanel; // 是否大V展开的布局
    private static Button bigVConfirmButton; // 是否大V确认button
    private static ListView bigVListView; // 是否大V listview
    private static boolean[] bigVChecked; // 是否大V selector
    private static SearchLabelAdapter bigVAdapter; // 是否大V adapter
    /**
     * Fixed rows built in onFirstVisible. confirmBigVFilter sends each checked row's "id", and row
     * 0 has no id and stands for 不限.
     */
    private static ArrayList<String> bigVList; // 是否大V list


    private static RelativeLayout searchBar; // 搜索bar
    /**
     * Shows the current keyword. Tapping searchBar opens SearchActivity, and onActivityResult
     * writes the returned keyword back here.
     */
    private static TextView searchInput; // 搜索文本

    /**
     * Applies the results of the OkHttp callbacks, which arrive off the main thread. It is created
     * with the no-argument constructor in a static initializer, so it uses the looper of the
     * thread that loads this class, and its cases touch views directly. msg.what picks the action:
     * 0 toast, 1 first page, 2 empty first page, 3 counties, 4 zones, 5 agent labels, 6 refreshed
     * page, 7 appended page, 8 no more pages.
     */
    private static Handler hallHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // 有错误信息需要弹窗
                case 0:
                    // msg.obj is either the fixed network-failure text or the server's errorMsg
                    // string.
                    Toast.makeText(hostActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                // 更新拍房房源经纪人数据
                case 1: {
                    loadingView.setVisibility(View.GONE);
                    // The rows replace the old contents of the same list object, and a fresh
                    // adapter for the current hallType is set on it. Each row stays a JSON string
                    // that the adapters and the item click handler parse again.
                    hallItems.clear();
                    JSONObject json = null;
                    try {
                        json = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray = (JSONArray) json.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            hallItems.add(jsonArray.get(i).toString());
                        }

                        if (hallType != 3)  // 是拍房或分享或房源的adapter
                        {
                            auctionAdapter = new AuctionHallAdapter(hostActivity, hallItems, hallType, true, false, false, false);
                            hallListView.setAdapter(auctionAdapter);
                        } else // 是经纪人的adapter
                        {
                            agentAdapter = new AgentHallAdapter(hostActivity, hallItems);
                            hallListView.setAdapter(agentAdapter);
                        }

                        // Showing page 0 moves pageNum to 1, so the next load-more request asks
                        // for page 1.
                        pageNum += 1;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                }

                // 没有数据
                case 2: {
                    loadingView.setVisibility(View.VISIBLE);
                    // A new empty list object replaces hallItems, and the adapter is rebuilt over
                    // it, so a later case 7 appends to the list the adapter was given.
                    hallItems = new ArrayList<String>();
                    if (hallType != 3) {
                        auctionAdapter = new AuctionHallAdapter(hostActivity, hallItems, hallType, true, false, false, false);
                        hallListView.setAdapter(auctionAdapter);
                        auctionAdapter.notifyDataSetChanged();
                    } else {
                        agentAdapter = new AgentHallAdapter(hostActivity, hallItems);
                        hallListView.setAdapter(agentAdapter);
                    }

                    // Set back to 0, so a load-more after an empty result asks for page 0 again.
                    pageNum = 0;
                    break;
                }

                // 更新拍房筛选框1. 区域的数据(区域地址)
                case 3: {
                    // Row 0 is the 不限 entry. The county click treats position 0 as no county, and
                    // confirmAreaFilter maps it to areaCode "all".
                    countyList.clear();
                    countyList.add("{\"area\":\"不限\"}");
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray = (JSONArray) json.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            countyList.add(jsonArray.get(i).toString());
                        }
                        countyAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Gives the zone pane its 不限 row before any county is chosen. zoneChecked is
                    // sized to the zone list so refreshFilterViews can index it.
                    zoneList.add("{\"zoneId\":\"-1\",\"zoneName\":\"不限\"}");
                    zoneAdapter = new SearchAreaAdapter(hostActivity, zoneList);
                    zoneChecked = new boolean[zoneList.size()];
                    for (int i = 0; i < zoneChecked.length; i++) {
                        zoneChecked[i] = false;
                    }
                    zoneListView.setAdapter(zoneAdapter);
                    break;
                }

                // 更新拍房筛选框1. 区域的数据(圈子地址)
                case 4: {
                    // The tapped county's zones replace the list, with row 0 as 不限 and zoneId -1.
                    // A new adapter and an all-false zoneChecked of the same length are made, so
                    // earlier zone picks are dropped.
                    zoneList.clear();
                    zoneList.add("{\"zoneId\":\"-1\",\"zoneName\":\"不限\"}");
                    JSONObject json = null;
                    try {
                        json = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray = (JSONArray) json.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            zoneList.add(jsonArray.get(i).toString());
                        }

                        zoneAdapter = new SearchAreaAdapter(hostActivity, zoneList);
                        zoneChecked = new boolean[zoneList.size()];
                        for (int i = 0; i < zoneChecked.length; i++) {
                            zoneChecked[i] = false;
                        }
                        zoneListView.setAdapter(zoneAdapter);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                // 更新经纪人筛选框1. 中介标签的数据
                case 5: {
                    // Row 0 is 不限. When it is the only checked row, confirmLabelFilter sends
                    // "all".
                    labelList.clear();
                    labelList.add("{\"labelName\":\"不限\"}");
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray = (JSONArray) json.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            labelList.add(jsonArray.get(i).toString());
                        }

                        labelAdapter = new SearchLabelAdapter(hostActivity, labelList);
                        labelChecked = new boolean[labelList.size()];
                        for (int i = 0; i < labelChecked.length; i++) {
                            labelChecked[i] = false;
                        }
                        labelListView.setAdapter(labelAdapter);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                }

                // 刷新itemlist
                case 6: {
                    // Same replacement as case 1, for pull-to-refresh. It then ends the refresh
                    // indicator and leaves loadingView as the refresh listener set it.
                    hallItems.clear();
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray = (JSONArray) json.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            hallItems.add(jsonArray.get(i).toString());
                        }

                        if (hallType != 3) {
                            auctionAdapter = new AuctionHallAdapter(hostActivity, hallItems, hallType, true, false, false, false);
                            hallListView.setAdapter(auctionAdapter);
                        } else {
                            agentAdapter = new AgentHallAdapter(hostActivity, hallItems);
                            hallListView.setAdapter(agentAdapter);
                        }

                        pageNum += 1;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    refreshLayout.finishRefresh(false);

                    break;
                }

                // 加载itemlist
                case 7: {
                    // Load-more rows are appended to hallItems, and the adapter of the current
                    // hallType is only notified, not rebuilt. For example, a request sent with
                    // pageNum 1 fetched page 1, and after the append pageNum becomes 2.
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray = (JSONArray) json.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            hallItems.add(jsonArray.get(i).toString());
                        }

                        if (hallType != 3) {
                            auctionAdapter.notifyDataSetChanged();
                        } else {
                            agentAdapter.notifyDataSetChanged();
                        }

                        pageNum += 1;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    refreshLayout.finishLoadMore(false);
                    break;
                }

                // 没有更多数据了
                case 8: {
                    // Reached when a load-more request returns an empty data array. pageNum is not
                    // advanced, so a later pull up asks for the same page again.
                    refreshLayout.finishLoadMore(false);
                    Toast.makeText(hostActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
                    break;
                    }
                }
        }
    };


    /**
     * Returns a new fragment. Because all state is static, the new instance shares filters, lists
     * and pageNum with any earlier instance.
     */
    public static com.example.fanglala.Fragment.HallFragment newInstance() {
        return new com.example.fanglala.Fragment.HallFragment();
    }

    /**
     * Sets the inherited firstVisit flag back to true.
     */
    @Override
    protected void resetFirstVisit() {
        firstVisit = true;
    }

    /**
     * Inflates the hall layout and stores its child views in static fields; no data or listeners
     * are attached here. Auto load-more is turned off, so more rows are fetched only through the
     * load-more listener and not when the list merely reaches its end.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hall, container, false);
        hallListView = (ListView) rootView.findViewById(R.id.WaterfallFragment_ListView);
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new BezierRadarHeader(getContext()).setEnableHorizontalDrag(true).setPrimaryColorId(com.yuyh.library.imgsel.R.color.colorPrimary));
        refreshLayout.setEnableAutoLoadMore(false);
        loadingView = (LinearLayout) rootView.findViewById(R.id.loadingView);

        auctionTab = (RelativeLayout) rootView.findViewById(R.id.AuctionFragment_Title_RelativeLayout);
        shareTab = (RelativeLayout) rootView.findViewById(R.id.ShareFragment_Title_RelativeLayout);
        publishTab = (RelativeLayout) rootView.findViewById(R.id.PublishFragment_Title_RelativeLayout);
        auctionUnderline = (RelativeLayout) rootView.findViewById(R.id.ActionFragment_Title_LineDraw);
        shareUnderline = (RelativeLayout) rootView.findViewById(R.id.ShareFragment_Title_LineDraw);
        publishUnderline = (RelativeLayout) rootView.findViewById(R.id.PublishFragment_Title_LineDraw);
        auctionTabText = (TextView) rootView.findViewById(R.id.AuctionFragment_Title_TextView);
        shareTabText = (TextView) rootView.findViewById(R.id.ShareFragment_Title_TextView);
        publishTabText = (TextView) rootView.findViewById(R.id.PublishFragment_Title_TextView);
        confirmBar = (RelativeLayout) rootView.findViewById(R.id.confirmBar);
        agentTab = (RelativeLayout) rootView.findViewById(R.id.AgentFragment_Title_RelativeLayout);
        agentHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.agentCommonHeader);
        agentTabText = (TextView) rootView.findViewById(R.id.AgentFragment_Title_TextView);
        areaFilter = (RelativeLayout) rootView.findViewById(R.id.areaFilter);
        areaText = (TextView) rootView.findViewById(R.id.areaText);
        areaArrow = (ImageView) rootView.findViewById(R.id.areaArrow);
        areaPanel = (LinearLayout) rootView.findViewById(R.id.areaPanel);
        countyListView = (ListView) rootView.findViewById(R.id.countyListView);
        zoneListView = (ListView) rootView.findViewById(R.id.areaListView);
        priceFilter = (RelativeLayout) rootView.findViewById(R.id.priceFilter);
        priceText = (TextView) rootView.findViewById(R.id.priceText);
        priceArrow = (ImageView) rootView.findViewById(R.id.priceArrow);
        pricePanel = (LinearLayout) rootView.findViewById(R.id.pricePanel);
        priceListView = (ListView) rootView.findViewById(R.id.priceListView);
        priceMinEdit = (EditText) rootView.findViewById(R.id.priceMinEdit);
        priceMaxEdit = (EditText) rootView.findViewById(R.id.priceMaxEdit);
        priceConfirmButton = (Button) rootView.findViewById(R.id.priceConfirmButton);
        moreFilter = (RelativeLayout) rootView.findViewById(R.id.moreFilter);
        moreText = (TextView) rootView.findViewById(R.id.moreText);
        moreArrow = (ImageView) rootView.findViewById(R.id.moreArrow);
        moreScrollView = (ScrollView) rootView.findViewById(R.id.moreScrollView);
        acreageGroup = (TextViewGroup) rootView.findViewById(R.id.tagGroup1);
        floorGroup = (TextViewGroup) rootView.findViewById(R.id.tagGroup3);
        decorationGroup = (TextViewGroup) rootView.findViewById(R.id.tagGroup2);
        typeGroup = (TextViewGroup) rootView.findViewById(R.id.tagGroup5);
        orderGroup = (TextViewGroup) rootView.findViewById(R.id.tagGroup4);
        moreConfirmButton = (Button) rootView.findViewById(R.id.moreConfirmButton);
        resetButton = (Button) rootView.findViewById(R.id.resetButton);
        areaConfirmButton = (Button) rootView.findViewById(R.id.areaConfirmButton);
        searchBar = (RelativeLayout) rootView.findViewById(R.id.searchBar);
        searchInput = (TextView) rootView.findViewById(R.id.searchInput);
        redPacketFilter = (RelativeLayout) rootView.findViewById(R.id.redPacketFilter);
        redPacketText = (TextView) rootView.findViewById(R.id.redPacketText);
        redPacketArrow = (ImageView) rootView.findViewById(R.id.redPacketArrow);
        redPacketPanel = (LinearLayout) rootView.findViewById(R.id.redPacketPanel);
        redPacketListView = (ListView) rootView.findViewById(R.id.redPacketListView);
        redPacketMinEdit = (EditText) rootView.findViewById(R.id.redPacketMinEdit);
        redPacketMaxEdit = (EditText) rootView.findViewById(R.id.redPacketMaxEdit);
        redPacketConfirmButton = (Button) rootView.findViewById(R.id.redPacketConfirmButton);
        labelFilter = (RelativeLayout) rootView.findViewById(R.id.labelFilter);
        labelText = (TextView) rootView.findViewById(R.id.labelText);
        labelArrow = (ImageView) rootView.findViewById(R.id.labelArrow);
        labelPanel = (LinearLayout) rootView.findViewById(R.id.labelPanel);
        labelListView = (ListView) rootView.findViewById(R.id.labelListView);
        labelConfirmButton = (Button) rootView.findViewById(R.id.labelConfirmButton);
        bigVFilter = (RelativeLayout) rootView.findViewById(R.id.bigVFilter);
        bigVText = (TextView) rootView.findViewById(R.id.bigVText);
        bigVArrow = (ImageView) rootView.findViewById(R.id.bigVArrow);
        bigVPanel = (LinearLayout) rootView.findViewById(R.id.bigVPanel);
        bigVListView = (ListView) rootView.findViewById(R.id.bigVListView);
        bigVConfirmButton = (Button) rootView.findViewById(R.id.bigVConfirmButton);


        return rootView;
    }

    /**
     * Reloads page 0 with the current hallType and filters each time onVisible is called.
     */
    @Override
    protected void onVisible() {
        loadHallList();
    }

    /**
     * Creates the shared lists and adapters that the handler and the listeners rely on. It then
     * starts two background requests, for the county list (handler case 3) and the agent labels
     * (case 5). Neither request depends on hallType, so both are made once per first visit.
     */
    @Override
    protected void onFirstVisible() {
        System.out.println("HallFragment first time");
        tag = "HallFragment";

        loadingView.setVisibility(View.INVISIBLE);

        //列表的adapter
        pageNum = 0;
        // The first list and its adapter use the default hallType. Later pages replace the
        // adapter, but case 7 appends to whichever list object hallItems holds.
        hallItems = new ArrayList<String>();
        auctionAdapter = new AuctionHallAdapter(hostActivity, hallItems, hallType, true, false, false, false);
        hallListView.setAdapter(auctionAdapter);

        //区域板块的adapter, 包括县和圈子
        countyList = new ArrayList<String>();
        // Starts empty. Case 3 fills countyList and notifies this adapter instead of making a new
        // one.
        countyAdapter = new SearchCountyAdapter(hostActivity, countyList);
        countyListView.setAdapter(countyAdapter);
        // Stays empty and without an adapter until case 3 adds its 不限 row. The tab handlers check
        // its size before cutting it back.
        zoneList = new ArrayList<String>();

        // 价格板块的adapter
        priceAdapter = new SearchPriceAdapter(hostActivity, priceNames, priceChecked);
        priceListView.setAdapter(priceAdapter);

        // 红包板块
        redPacketAdapter = new SearchPriceAdapter(hostActivity, redPacketNames, redPacketChecked);
        redPacketListView.setAdapter(redPacketAdapter);

        //经纪人标签的adapter
        labelList = new ArrayList<String>();

        // Fixed big-V choices: row 0 is 不限 without an id, and rows 1 to 3 carry the id that
        // confirmBigVFilter sends.
        bigVList = new ArrayList<>(); // 是否大V的选项
        bigVList.add("{\"labelName\":\"不限\"}");
        bigVList.add("{\"id\":\"1\",\"labelName\":\"百强候选经纪人\"}");
        bigVList.add("{\"id\":\"2\",\"labelName\":\"公信经纪人\"}");
        bigVList.add("{\"id\":\"3\",\"labelName\":\"房产大V\"}");
        bigVAdapter = new SearchLabelAdapter(hostActivity, bigVList);
        // Sized to bigVList, so confirmBigVFilter can mark checked rows by the same index.
        bigVChecked = new boolean[bigVList.size()];
        for (int i = 0; i < bigVChecked.length; i++) {
            bigVChecked[i] = false;
        }
        bigVListView.setAdapter(bigVAdapter);


        //获取区域数据
        new Thread(new Runnable() {
            public void run() {

                // A new client is built for each request, and only the connect timeout is set (3
                // seconds). The thread only builds and enqueues the call; OkHttp runs it and calls
                // back on its own thread, so results travel to hallHandler as messages.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                // Requests the county list for a fixed city. On success the parsed JSONObject
                // itself is sent, and case 3 reads its data array through toString.
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentAuthAreaList")
                        .add("city", "厦门")
                        .build();

                client.newCall(new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build())
                        .enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                hallHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Only a successful HTTP status is parsed. A "result" other than
                                // OK or NK posts nothing, and a parse error is only printed.
                                if(response.isSuccessful()) {
                                    try {
                                        JSONObject json = new JSONObject(response.body().string());
                                        if (json.getString("result").equals("OK")) {
                                            Message message = Message.obtain();
                                            message.what = 3;
                                            message.obj = json;
                                            hallHandler.sendMessage(message);

                                        } else if (json.getString("result").equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = json.getString("errorMsg");
                                            hallHandler.sendMessage(message);
                                        }
                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        }).start();

        // 获取中介标签
        new Thread(new Runnable() {
            public void run() {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                // Requests the agent label list. Case 5 turns it into labelList with a 不限 row in
                // front.
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentLabel")
                        .build();

                client.newCall(new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build())
                        .enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                hallHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Same handling as the county request: OK goes to case 5, NK shows
                                // errorMsg, and anything else posts nothing.
                                if(response.isSuccessful()) {
                                    try {
                                        JSONObject json = new JSONObject(response.body().string());

                                        System.out.println(json);
                                        if (json.getString("result").equals("OK")) {
                                            Message message = Message.obtain();
                                            message.what = 5;
                                            message.obj = json;
                                            hallHandler.sendMessage(message);

                                            // 出现错误, 提示错误信息
                                        } else if (json.getString("result").equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = json.getString("errorMsg");
                                            hallHandler.sendMessage(message);
                                        }

                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        }).start();
    }


    /**
     * Wires the view listeners. Most handlers change static filter fields and then call a confirm
     * method or loadHallList, which reads those fields on a background thread when it builds the
     * request.
     */
    @Override
    protected void initListeners(Bundle savedInstanceState) {
        // 下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            // Pull-to-refresh starts again at page 0 and answers through case 6, which replaces
            // the rows and ends the indicator. Unlike loadHallList, it does not branch on an empty
            // data array; case 6 then simply shows no rows.
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                pageNum = 0;
                loadingView.setVisibility(View.INVISIBLE);

                new Thread(new Runnable() {
                    public void run() {

                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        if (houseZoneName.equals("")) houseZoneName = "all"; // houseZone为空时传参为all

                        FormBody requestBody = null;
                        // The first three bodies share the house filter fields and differ in their
                        // action. Only the share body adds shareMoney, and only the
                        // published-house body adds appId and token read from shared preferences.
                        if (hallType == 0) // 拍房
                        {
                            requestBody = new FormBody.Builder()
                                    .add("action", "doGetCooperitionList")
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("searchKey", searchKey)
                                    .add("area", areaCode)
                                    .add("houseZoneId", houseZoneId)
                                    .add("price", priceRange)
                                    .add("acreage", acreageRange)
                                    .add("floor", floorRange)
                                    .add("decorationLevel", decorationLevel)
                                    .add("type", houseType)
                                    .add("orderType", orderType)
                                    .build();

                        } else if (hallType == 1) // 分享
                        {
                            requestBody = new FormBody.Builder()
                                    .add("action", "doGetAllShare")
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("searchKey", searchKey)
                                    .add("area", areaCode)
                                    .add("houseZoneId", houseZoneId)
                                    .add("price", priceRange)
                                    .add("acreage", acreageRange)
                                    .add("floor", floorRange)
                                    .add("decorationLevel", decorationLevel)
                                    .add("type", houseType)
                                    .add("orderType", orderType)
                                    .add("shareMoney", shareMoneyRange)
                                    .build();

                        } else if (hallType == 2) // 房源
                        {
                            requestBody = new FormBody.Builder()
                                    .add("action", "doGetPublishList")
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("searchKey", searchKey)
                                    .add("area", areaCode)
                                    .add("houseZoneId", houseZoneId)
                                    .add("price", priceRange)
                                    .add("acreage", acreageRange)
                                    .add("floor", floorRange)
                                    .add("decorationLevel", decorationLevel)
                                    .add("type", houseType)
                                    .add("orderType", orderType)
                                    .add("appId", SharedPreferencesUtils.getParam(hostActivity, "deviceId", "").toString())
                                    .add("token", SharedPreferencesUtils.getParam(hostActivity, "token", "").toString())
                                    .build();

                        } else // 经纪人
                        {
                            // The agent body filters by county and zone names, not zone ids, plus
                            // agentLabel and the big-V ids, and sends the stored token.
                            requestBody = new FormBody.Builder()
                                    .add("action", "doGetAgentList")
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("area", areaCode)
                                    .add("houseZone", houseZoneName)
                                    .add("agentLabel", agentLabel)
                                    .add("searchKey", searchKey)
                                    .add("token", SharedPreferencesUtils.getParam(hostActivity, "token", "").toString())
                                    .add("superVTypeId", superVType)
                                    .build();
                        }
                        // Restores an empty zone name after the agent body is built. The same test
                        // also clears an "all" stored by resetFilters, so the field reads empty
                        // afterwards.
                        if (houseZoneName.equals("all")) houseZoneName = "";

                        client.newCall(new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build())
                                .enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // A network failure ends the refresh indicator here and
                                        // shows the generic text through case 0.
                                        refreshlayout.finishRefresh(false);
                                        Message message = Message.obtain();
                                        message.what = 0; // 有错误需要弹窗
                                        message.obj = "网络不给力，请刷新";
                                        hallHandler.sendMessage(message);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // The refresh indicator is finished on every response that
                                        // arrives. A network failure also finishes it.
                                        refreshlayout.finishRefresh(false);
                                        if (response.isSuccessful()) {
                                            try {
                                                String str = response.body().string();
                                                JSONObject json = new JSONObject(str);

                                                System.out.println(json);

                                                // 成功, 加载列表
                                                if (json.getString("result").equals("OK")) {
                                                    // The raw body text is sent, and case 6 parses it
                                                    // again on the handler's thread.
                                                    Message message = Message.obtain();
                                                    message.what = 6;
                                                    message.obj = str;
                                                    hallHandler.sendMessage(message);

                                                    // 出现错误, 提示错误信息
                                                } else if (json.getString("result").equals("NK")) {
                                                    refreshLayout.finishRefresh(false);
                                                    Message message = Message.obtain();
                                                    message.what = 0;
                                                    message.obj = json.getString("errorMsg");
                                                    hallHandler.sendMessage(message);
                                                }

                                            } catch (JSONException e) {
                                                System.out.println("json exception");
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                    }
                }).start();
            }
        });
        // Requests the page at pageNum, which the handler advanced after the last page it applied.
        // A non-empty data array goes to case 7 to be appended, and an empty one to case 8.
        // Failures, NK answers, parse errors and non-success statuses also end the load-more
        // indicator.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {

            // 上拉加载更多
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                new Thread(new Runnable() {
                    public void run() {

                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        // Same empty-to-"all" exchange for houseZone as in the refresh builder,
                        // undone once the body is built.
                        if (houseZoneName.equals("")) houseZoneName = "all"; // houseZone为空时传参为all
                        SharedPreferencesUtils.getParam(hostActivity, "token", "").toString();

                        FormBody requestBody = null;
                        if (hallType == 0) // 拍房
                        {
                            requestBody = new FormBody.Builder()
                                    .add("action", "doGetCooperitionList")
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("searchKey", searchKey)
                                    .add("area", areaCode)
                                    .add("houseZoneId", houseZoneId)
                                    .add("price", priceRange)
                                    .add("acreage", acreageRange)
                                    .add("floor", floorRange)
                                    .add("decorationLevel", decorationLevel)
                                    .add("type", houseType)
                                    .add("orderType", orderType)
                                    .build();

                        } else if (hallType == 1) // 分享
                        {
                            requestBody = new FormBody.Builder()
                                    .add("action", "doGetAllShare")
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("searchKey", searchKey)
                                    .add("area", areaCode)
                                    .add("houseZoneId", houseZoneId)
                                    .add("price", priceRange)
                                    .add("acreage", acreageRange)
                                    .add("floor", floorRange)
                                    .add("decorationLevel", decorationLevel)
                                    .add("type", houseType)
                                    .add("orderType", orderType)
                                    .add("shareMoney", shareMoneyRange)
                                    .build();

                        } else if (hallType == 2) // 房源
                        {
                            requestBody = new FormBody.Builder()
                                    .add("action", "doGetPublishList")
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("searchKey", searchKey)
                                    .add("area", areaCode)
                                    .add("houseZoneId", houseZoneId)
                                    .add("price", priceRange)
                                    .add("acreage", acreageRange)
                                    .add("floor", floorRange)
                                    .add("decorationLevel", decorationLevel)
                                    .add("type", houseType)
                                    .add("orderType", orderType)
                                    .add("appId", SharedPreferencesUtils.getParam(hostActivity, "deviceId", "").toString())
                                    .add("token", SharedPreferencesUtils.getParam(hostActivity, "token", "").toString())
                                    .build();

                        } else // 经纪人
                        {
                            requestBody = new FormBody.Builder()
                                    .add("action", "doGetAgentList")
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("area", areaCode)
                                    .add("houseZone", houseZoneName)
                                    .add("agentLabel", agentLabel)
                                    .add("searchKey", searchKey)
                                    .add("superVTypeId", superVType)
                                    .add("token", SharedPreferencesUtils.getParam(hostActivity, "token", "").toString())
                                    .build();
                        }
                        if (houseZoneName.equals("all")) houseZoneName = "";

                        client.newCall(new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build())
                                .enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        refreshLayout.finishLoadMore(false);
                                        Message message = Message.obtain();
                                        message.what = 0; // 有错误需要弹窗
                                        message.obj = "网络不给力，请刷新";
                                        hallHandler.sendMessage(message);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            try {
                                                String str = response.body().string();
                                                JSONObject json = new JSONObject(str);

                                                System.out.println(json);

                                                // 成功, 加载列表
                                                if (json.getString("result").equals("OK")) {
                                                    JSONArray jsonArray = (JSONArray) json.get("data");

                                                    // The length check chooses between appending (case
                                                    // 7) and the end-of-list message (case 8). The whole
                                                    // body string is passed on, so case 7 reads data
                                                    // again.
                                                    if (jsonArray.length() != 0)  // 有数据
                                                    {
                                                        Message message = Message.obtain();
                                                        message.what = 7;
                                                        message.obj = str;
                                                        hallHandler.sendMessage(message);

                                                    } else {
                                                        Message message = Message.obtain();
                                                        message.what = 8;
                                                        hallHandler.sendMessage(message);
                                                    }

                                                    // 出现错误, 提示错误信息
                                                } else if (json.getString("result").equals("NK")) {
                                                    // An NK answer ends the indicator and shows the
                                                    // server's errorMsg through case 0.
                                                    refreshLayout.finishLoadMore(false);
                                                    Message message = Message.obtain();
                                                    message.what = 0;
                                                    message.obj = json.getString("errorMsg");
                                                    hallHandler.sendMessage(message);
                                                }

                                            } catch (JSONException e) {
                                                refreshLayout.finishLoadMore(false);
                                                System.out.println("json exception");
                                                e.printStackTrace();
                                            }
                                        } else refreshLayout.finishLoadMore(false);
                                    }
                                });
                    }
                }).start();
            }
        });

        // Switching to tab 0 restyles the four tab titles, shows the house filters, collapses
        // every panel, clears the filters and loads page 0. hallType must be set before
        // loadHallList, because the background thread picks the request body from it.
        auctionTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // 拍房tab的状态
                auctionUnderline.setVisibility(View.VISIBLE);
                shareUnderline.setVisibility(View.GONE);
                publishUnderline.setVisibility(View.GONE);
                auctionTabText.setTextColor(getResources().getColor(R.color.textDarkBlue));
                shareTabText.setTextColor(getResources().getColor(R.color.textGray));
                publishTabText.setTextColor(getResources().getColor(R.color.textGray));
                auctionTabText.setTextSize(15f);
                shareTabText.setTextSize(12f);
                publishTabText.setTextSize(12f);
                searchInput.setHint("搜索房源");

                agentHeaderLayout.setVisibility(View.GONE);
                agentTabText.setTextColor(getResources().getColor(R.color.textGray));
                agentTabText.setTextSize(12f);


                // 拍房tab筛选区的状态
                redPacketFilter.setVisibility(View.GONE);
                moreFilter.setVisibility(View.VISIBLE);
                priceFilter.setVisibility(View.VISIBLE);
                labelFilter.setVisibility(View.GONE);
                bigVFilter.setVisibility(View.GONE);

                hallType = 0;

                // 所有筛选都收回
                areaExpanded = false;
                priceExpanded = false;
                moreExpanded = false;
                redPacketExpanded = false;
                labelExpanded = false;
                bigVExpanded = false;

                // A loaded zone list is cut back to its 不限 row with a new adapter and zoneChecked,
                // so zone picks from the previous tab do not carry over. Before the first county
                // load the list is empty and is left alone.
                if (zoneList.size() > 0) {
                    zoneList.clear();
                    zoneList.add("{\"zoneId\":\"-1\",\"zoneName\":\"不限\"}");

                    zoneAdapter = new SearchAreaAdapter(hostActivity, zoneList);
                    zoneChecked = new boolean[zoneList.size()];
                    for (int i = 0; i < zoneChecked.length; i++) {
                        zoneChecked[i] = false;
                    }
                    zoneListView.setAdapter(zoneAdapter);
                }

                // refreshFilterViews hides every panel and confirmBar first. resetFilters then
                // puts the area, price, more and red packet headers back to their default text and
                // grey colour and clears their values.
                refreshFilterViews();
                resetFilters();
                loadHallList();
            }
        });
        // Same sequence as the auction tab with hallType 1. The share request is the only one that
        // sends shareMoneyRange.
        shareTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // 分享tab的状态
                auctionUnderline.setVisibility(View.GONE);
                shareUnderline.setVisibility(View.VISIBLE);
                publishUnderline.setVisibility(View.GONE);
                auctionTabText.setTextColor(getResources().getColor(R.color.textGray));
                shareTabText.setTextColor(getResources().getColor(R.color.textDarkBlue));
                publishTabText.setTextColor(getResources().getColor(R.color.textGray));
                auctionTabText.setTextSize(12f);
                shareTabText.setTextSize(15f);
                publishTabText.setTextSize(12f);
                searchInput.setHint("搜索房源");

                agentHeaderLayout.setVisibility(View.GONE);
                agentTabText.setTextColor(getResources().getColor(R.color.textGray));
                agentTabText.setTextSize(12f);


                // 分享tab筛选区的状态
                redPacketFilter.setVisibility(View.GONE);
                moreFilter.setVisibility(View.VISIBLE);
                priceFilter.setVisibility(View.VISIBLE);
                labelFilter.setVisibility(View.GONE);
                bigVFilter.setVisibility(View.GONE);

                hallType = 1;

                // 所有筛选都收回
                areaExpanded = false;
                priceExpanded = false;
                moreExpanded = false;
                redPacketExpanded = false;
                labelExpanded = false;
                bigVExpanded = false;

                if (zoneList.size() > 0) {
                    zoneList.clear();
                    zoneList.add("{\"zoneId\":\"-1\",\"zoneName\":\"不限\"}");

                    zoneAdapter = new SearchAreaAdapter(hostActivity, zoneList);
                    zoneChecked = new boolean[zoneList.size()];
                    for (int i = 0; i < zoneChecked.length; i++) {
                        zoneChecked[i] = false;
                    }
                    zoneListView.setAdapter(zoneAdapter);
                }

                refreshFilterViews();
                resetFilters();
                loadHallList();
            }
        });
        // Same sequence with hallType 2, whose request adds appId and token from shared
        // preferences.
        publishTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // 房源tab的状态
                auctionUnderline.setVisibility(View.GONE);
                shareUnderline.setVisibility(View.GONE);
                publishUnderline.setVisibility(View.VISIBLE);
                auctionTabText.setTextColor(getResources().getColor(R.color.textGray));
                shareTabText.setTextColor(getResources().getColor(R.color.textGray));
                publishTabText.setTextColor(getResources().getColor(R.color.textDarkBlue));
                auctionTabText.setTextSize(12f);
                shareTabText.setTextSize(12f);
                publishTabText.setTextSize(15f);
                searchInput.setHint("搜索房源");

                agentHeaderLayout.setVisibility(View.GONE);
                agentTabText.setTextColor(getResources().getColor(R.color.textGray));
                agentTabText.setTextSize(12f);


                // 房源tab筛选区的状态
                redPacketFilter.setVisibility(View.GONE);
                moreFilter.setVisibility(View.VISIBLE);
                priceFilter.setVisibility(View.VISIBLE);
                labelFilter.setVisibility(View.GONE);
                bigVFilter.setVisibility(View.GONE);

                hallType = 2;

                // 所有筛选都收回
                areaExpanded = false;
                priceExpanded = false;
                moreExpanded = false;
                redPacketExpanded = false;
                labelExpanded = false;
                bigVExpanded = false;

                if (zoneList.size() > 0) {
                    zoneList.clear();
                    zoneList.add("{\"zoneId\":\"-1\",\"zoneName\":\"不限\"}");

                    zoneAdapter = new SearchAreaAdapter(hostActivity, zoneList);
                    zoneChecked = new boolean[zoneList.size()];
                    for (int i = 0; i < zoneChecked.length; i++) {
                        zoneChecked[i] = false;
                    }
                    zoneListView.setAdapter(zoneAdapter);
                }

                refreshFilterViews();
                resetFilters();
                loadHallList();
            }
        });
        // Selects hallType 3. The price and more filters are hidden, the label and big-V filters
        // and agentHeaderLayout are shown, and the search hint changes. This handler does not call
        // resetFilters, so searchKey, areaCode and the other stored values carry over into the
        // agent request, and the label and big-V choices stay as they were.
        agentTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // 经纪人的tab的状态
                auctionUnderline.setVisibility(View.GONE);
                shareUnderline.setVisibility(View.GONE);
                publishUnderline.setVisibility(View.GONE);
                auctionTabText.setTextColor(getResources().getColor(R.color.textGray));
                shareTabText.setTextColor(getResources().getColor(R.color.textGray));
                publishTabText.setTextColor(getResources().getColor(R.color.textGray));
                auctionTabText.setTextSize(12f);
                shareTabText.setTextSize(12f);
                publishTabText.setTextSize(12f);

                agentHeaderLayout.setVisibility(View.VISIBLE);
                agentTabText.setTextColor(getResources().getColor(R.color.textDarkBlue));
                agentTabText.setTextSize(15f);


                // 经纪人的筛选区的状态
                redPacketFilter.setVisibility(View.GONE);
                moreFilter.setVisibility(View.GONE);
                priceFilter.setVisibility(View.GONE);
                labelFilter.setVisibility(View.VISIBLE);
                bigVFilter.setVisibility(View.VISIBLE);

                hallType = 3;

                // 所有筛选都收回
                areaExpanded = false;
                priceExpanded = false;
                moreExpanded = false;
                redPacketExpanded = false;
                labelExpanded = false;
                bigVExpanded = false;

                searchInput.setHint("搜索经纪人");


                if (zoneList.size() > 0) {
                    zoneList.clear();
                    zoneList.add("{\"zoneId\":\"-1\",\"zoneName\":\"不限\"}");

                    zoneAdapter = new SearchAreaAdapter(hostActivity, zoneList);
                    zoneChecked = new boolean[zoneList.size()];
                    for (int i = 0; i < zoneChecked.length; i++) {
                        zoneChecked[i] = false;
                    }
                    zoneListView.setAdapter(zoneAdapter);
                }

                refreshFilterViews();
                loadHallList();
            }
        });

        // Keeps firstVisibleItem and lastVisibleItem current. Example: first row 10 with 5 rows
        // visible and 14 rows in total gives 15, which is clamped to 13.
        hallListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int xfirstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                firstVisibleItem = xfirstVisibleItem;
                lastVisibleItem = firstVisibleItem + visibleItemCount;
                if (lastVisibleItem >= totalItemCount) {
                    lastVisibleItem = totalItemCount - 1;
                }
            }
        });
        // Parses the tapped row's JSON string and opens the detail screen for the current
        // hallType, passing the id key that rows of that type carry. position indexes hallItems
        // directly, so the list must have no header rows for the two to line up.
        hallListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject json;
                try {
                    json = new JSONObject(hallItems.get(position));


                    if (hallType == 0) // 拍房
                    {
                        Intent intent = new Intent(getActivity(), AuctionDetailActivity.class);
                        intent.putExtra("cooperationId", json.get("cooperationId").toString());
                        startActivity(intent);

                    } else if (hallType == 1) // 分享
                    {
                        Intent intent = new Intent(getActivity(), ShareDetailActivity.class);
                        intent.putExtra("shareId", json.get("shareId").toString());
                        startActivity(intent);

                    } else if (hallType == 2) // 房源
                    {
                        Intent intent = new Intent(getActivity(), PublishDetailActivity.class);
                        intent.putExtra("publishId", json.get("publishId").toString());
                        startActivity(intent);

                    } else // 经纪人
                    {
                        // For agents, the row's userId is compared with the user id stored in
                        // shared preferences, so the profile screen gets "myself" as "1" for the
                        // user's own entry and "0" otherwise.
                        Intent intent = new Intent(getActivity(), AgentInfoActivity.class);

                        String userId = SharedPreferencesUtils.getParam(getActivity(), "device_const_data_userid", "").toString();
                        if (userId.equals(json.get("userId").toString())) {
                            intent.putExtra("myself", "1");
                        } else {
                            intent.putExtra("myself", "0");
                        }
                        intent.putExtra("userId", json.get("userId").toString());
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 区域县列表的点击事件. 需要改变县的选中状态(adapter内部), 圈子列表
        countyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 (不限) trims the zone list to its 不限 row and resets the area header.
                // Any other position loads that county's zones through case 4. Nothing is
                // requested for the list here; the choice takes effect in confirmAreaFilter.
                if (position == 0) // 不限
                {
                    if (zoneList.size() > 0) {
                        zoneList.clear();
                        zoneList.add("{\"zoneId\":\"-1\",\"zoneName\":\"不限\"}");

                        zoneAdapter = new SearchAreaAdapter(hostActivity, zoneList);
                        zoneListView.setAdapter(zoneAdapter);
                    }
                    areaText.setText("区域");

                } else // 选中某个县, 加载圈子
                {
                    loadZones(position);
                }

                // The county adapter keeps the selection. confirmAreaFilter reads it with
                // getSelectedPosition.
                countyAdapter.setSelectedPosition(position);
                countyAdapter.notifyDataSetChanged();
            }
        });

        zoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Toggles a zone in both the adapter and zoneChecked. Several zones can be checked
                // at once, and confirmAreaFilter joins them with "|".
                if (!zoneAdapter.isChecked(position)) // 选中
                {
                    zoneAdapter.check(position);
                    zoneChecked[position] = true;

                } else // 取消选中
                {
                    zoneAdapter.uncheck(position);
                    zoneChecked[position] = false;
                }

                zoneAdapter.notifyDataSetChanged();
            }
        });

        /**  ---------------------------------------------筛选框-------------------------------------------- */
        //中介标签list的点击事件
        labelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Toggles a label. Any number of labels can be checked, and confirmLabelFilter
                // resolves them when the panel is confirmed.
                if (!labelAdapter.isChecked(position)) // 选中
                {
                    labelAdapter.check(position);
                    labelChecked[position] = true;

                } else // 取消选中
                {
                    labelAdapter.uncheck(position);
                    labelChecked[position] = false;
                }

                labelAdapter.notifyDataSetChanged(); // 刷新选中状态
            }
        });

        // 是否大V list的点击事件
        bigVListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Toggles a big-V choice. Any number can be checked, and confirmBigVFilter joins
                // their ids.
                if (!bigVAdapter.isChecked(position)) // 选中
                {
                    bigVAdapter.check(position);
                    bigVChecked[position] = true;

                } else // 取消选中
                {
                    bigVAdapter.uncheck(position);
                    bigVChecked[position] = false;
                }

                bigVAdapter.notifyDataSetChanged(); // 刷新选中状态
            }
        });

        // 确定按钮的点击事件
        confirmBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs the confirm step of the open panel. When the price or red packet panel is
                // open it falls through to loadHallList with the values already stored, and that
                // panel stays open because no flag is cleared.
                if (areaExpanded) {
                    confirmAreaFilter();

                } else if (moreExpanded) {
                    confirmMoreFilter();

                } else if (labelExpanded) {
                    confirmLabelFilter();

                } else if (bigVExpanded) {
                    confirmBigVFilter();

                } else {
                    loadHallList(); // 刷新itemlist
                }
            }
        });

        // 区域父布局的点击事件
        areaFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on the closed header opens the area panel, and a tap on the open one
                // confirms, like the area confirm button.
                if (!areaExpanded) // 将area展开
                {
                    areaExpanded = true;
                    priceExpanded = false;
                    moreExpanded = false;
                    redPacketExpanded = false;
                    labelExpanded = false;
                    bigVExpanded = false;

                    refreshFilterViews();

                } else // 确定区域并收回
                {
                    confirmAreaFilter();
                }
            }
        });

        // 价格父布局的点击事件
        priceFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the price panel by its header reloads with the stored priceRange. Unlike
                // a row tap or the confirm button, it writes no new range.
                if (!priceExpanded) // 展开价格
                {
                    priceExpanded = true;
                    areaExpanded = false;
                    moreExpanded = false;
                    redPacketExpanded = false;
                    labelExpanded = false;
                    bigVExpanded = false;

                    refreshFilterViews();

                } else // 收回价格, 刷新itemlist
                {
                    priceExpanded = false;
                    refreshFilterViews();
                    loadHallList(); // 刷新itemlist
                }
            }
        });

        // 更多父布局的点击事件
        moreFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening rebuilds the five chip groups from their checked arrays through
                // refreshMoreOptions(true) before the panel is shown. Closing confirms the chips
                // as they stand.
                if (!moreExpanded) // 展开更多
                {
                    priceExpanded = false;
                    areaExpanded = false;
                    moreExpanded = true;
                    redPacketExpanded = false;
                    labelExpanded = false;

                    refreshMoreOptions(true);
                    bigVExpanded = false;

                    refreshFilterViews();

                } else // 收回更多
                {
                    confirmMoreFilter();
                }
            }
        });

        //红包金额父布局的点击事件
        redPacketFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing by the header reloads with the stored shareMoneyRange and writes no new
                // range, the same as the price header.
                if (!redPacketExpanded) // 展开红包金额
                {
                    priceExpanded = false;
                    areaExpanded = false;
                    moreExpanded = false;
                    redPacketExpanded = true;
                    labelExpanded = false;
                    bigVExpanded = false;

                    refreshFilterViews();

                } else // 收回红包金额, 刷新itemlist
                {
                    redPacketExpanded = false;
                    refreshFilterViews();
                    loadHallList(); // 刷新itemlist
                }
            }
        });
        //中介标签父布局的点击事件
        labelFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening shows the label list. Closing confirms it, so a second header tap
                // applies the checked labels.
                if (!labelExpanded) // 展开中介标签
                {
                    priceExpanded = false;
                    areaExpanded = false;
                    moreExpanded = false;
                    labelExpanded = true;
                    redPacketExpanded = false;
                    bigVExpanded = false;

                    refreshFilterViews();

                } else // 收回中介标签
                {
                    confirmLabelFilter();
                }
            }
        });
        // 是否大V父布局的点击事件
        bigVFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening shows the big-V list. Closing confirms it through confirmBigVFilter.
                if (!bigVExpanded) // 展开是否大V
                {
                    priceExpanded = false;
                    areaExpanded = false;
                    moreExpanded = false;
                    labelExpanded = false;
                    redPacketExpanded = false;
                    bigVExpanded = true;

                    refreshFilterViews();

                } else // 收回是否大V
                {
                    confirmBigVFilter();
                }
            }
        });
        // 区域确定按钮的点击事件
        areaConfirmButton.setOnClickListener(new View.OnClickListener() {
            // Each panel confirm button calls the same confirm method as a second tap on its
            // header.
            @Override
            public void onClick(View v) {

                confirmAreaFilter();
            }
        });

        // 中介标签确定按钮的点击事件
        labelConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmLabelFilter();
            }
        });

        // 是否大V确定按钮的点击事件
        bigVConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmBigVFilter();
            }
        });

        // 更多确认按钮的点击事件
        moreConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmMoreFilter();
            }
        });

        // 价格采用listview的形式, listview的点击事件
        priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A row tap marks just that row in priceChecked, clears the custom boxes, writes
                // the matching range and reloads. Example: row 3 (150-200万元) sets the header to
                // that name and priceRange to "150,200", and row 0 restores the 价格 header and
                // sends "all".
                for (int i = 0; i < priceChecked.length; i++) {
                    priceChecked[i] = false;
                }
                priceChecked[position] = true;
                priceExpanded = false;
                if (position != 0) {
                    priceText.setText(priceNames[position]);
                } else {
                    priceText.setText("价格");
                }

                priceMinEdit.setText("");
                priceMaxEdit.setText("");

                // Positions follow priceNames. The last row uses 9999999 as its open upper end.
                if (position == 0) priceRange = "all";
                else if (position == 1) priceRange = "0,100";
                else if (position == 2) priceRange = "100,150";
                else if (position == 3) priceRange = "150,200";
                else if (position == 4) priceRange = "200,250";
                else if (position == 5) priceRange = "250,300";
                else if (position == 6) priceRange = "300,400";
                else if (position == 7) priceRange = "400,500";
                else if (position == 8) priceRange = "500,700";
                else if (position == 9) priceRange = "700,1000";
                else if (position == 10) priceRange = "1000,1500";
                else if (position == 11) priceRange = "1500,9999999";

                refreshFilterViews();
                loadHallList(); // 刷新房源
            }
        });

        // 价格的最高和最低的EditText文本改变事件(至少有一个输入才能确定)
        priceMinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each watcher checks both boxes, so typing in either one re-evaluates the pair,
                // and the tint and the enabled state change together.
                if (priceMinEdit.getText().toString().equals("") && priceMaxEdit.getText().toString().equals("")) {
                    ViewCompat.setBackgroundTintList(priceConfirmButton, hostActivity.getResources().getColorStateList(R.color.gray));
                    priceConfirmButton.setEnabled(false);

                } else {
                    ViewCompat.setBackgroundTintList(priceConfirmButton, hostActivity.getResources().getColorStateList(R.color.blue));
                    priceConfirmButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        priceMaxEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (priceMinEdit.getText().toString().equals("") && priceMaxEdit.getText().toString().equals("")) {
                    ViewCompat.setBackgroundTintList(priceConfirmButton, hostActivity.getResources().getColorStateList(R.color.gray));
                    priceConfirmButton.setEnabled(false);
                } else {
                    ViewCompat.setBackgroundTintList(priceConfirmButton, hostActivity.getResources().getColorStateList(R.color.blue));
                    priceConfirmButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 价格的确定按钮的点击事件
        priceConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Custom bounds clear every preset row. Example: min 80 with max empty gives the
                // header 80万以上 and priceRange "80,9999999"; max 120 alone gives "0,120"; both give
                // "80,120". The button is only enabled when at least one box has text, so one of
                // the first two branches or the last one always applies.
                for (int i = 0; i < priceChecked.length; i++) {
                    priceChecked[i] = false;
                }
                priceExpanded = false;
                if (priceMaxEdit.getText().toString().equals("")) {
                    priceText.setText(priceMinEdit.getText().toString() + "万以上");
                    priceRange = priceMinEdit.getText().toString() + ",9999999";

                } else if (priceMinEdit.getText().toString().equals("")) {
                    priceText.setText(priceMaxEdit.getText().toString() + "万以下");
                    priceRange = "0," + priceMaxEdit.getText().toString();

                } else {
                    priceText.setText(priceMinEdit.getText().toString() + "-" + priceMaxEdit.getText().toString() + "万");
                    priceRange = priceMinEdit.getText().toString() + "," + priceMaxEdit.getText().toString();
                }

                refreshFilterViews();
                loadHallList(); // 刷新房源
            }
        });

        //红包金额采用的是listview的形式, listview的点击事件
        redPacketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A row tap marks just that row, clears the custom boxes and writes the matching
                // shareMoneyRange. Example: row 2 gives the header 50-100元 and "50,100", and row 0
                // restores 红包金额 and sends "all".
                for (int i = 0; i < redPacketChecked.length; i++) {
                    redPacketChecked[i] = false;
                }

                redPacketChecked[position] = true;
                redPacketExpanded = false;

                if (position != 0) {
                    redPacketText.setText(redPacketNames[position]);
                } else {
                    redPacketText.setText("红包金额");
                }

                redPacketMinEdit.setText("");
                redPacketMaxEdit.setText("");
                // Positions follow redPacketNames. The last row uses 9999999 as its open upper
                // end.
                if (position == 0) shareMoneyRange = "all";
                else if (position == 1) shareMoneyRange = "0,50";
                else if (position == 2) shareMoneyRange = "50,100";
                else if (position == 3) shareMoneyRange = "100,200";
                else if (position == 4) shareMoneyRange = "200,500";
                else if (position == 5) shareMoneyRange = "500,9999999";

                refreshFilterViews();
                loadHallList(); // 刷新房源
            }
        });

        // 红包金额的最高和最低的EditText文本改变事件(至少有一个输入才能确定)
        redPacketMinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same pairing as the price boxes: the red packet confirm is enabled once either
                // box has text.
                if (redPacketMinEdit.getText().toString().equals("") && redPacketMaxEdit.getText().toString().equals("")) {
                    ViewCompat.setBackgroundTintList(redPacketConfirmButton, hostActivity.getResources().getColorStateList(R.color.gray));
                    redPacketConfirmButton.setEnabled(false);

                } else {
                    ViewCompat.setBackgroundTintList(redPacketConfirmButton, hostActivity.getResources().getColorStateList(R.color.blue));
                    redPacketConfirmButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        redPacketMaxEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (redPacketMinEdit.getText().toString().equals("") && redPacketMaxEdit.getText().toString().equals("")) {
                    ViewCompat.setBackgroundTintList(redPacketConfirmButton, hostActivity.getResources().getColorStateList(R.color.gray));
                    redPacketConfirmButton.setEnabled(false);
                } else {
                    ViewCompat.setBackgroundTintList(redPacketConfirmButton, hostActivity.getResources().getColorStateList(R.color.blue));
                    redPacketConfirmButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 红包金额的确定按钮的点击事件
        redPacketConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: min 20 alone gives the header 20元以上 and "20,9999999"; max 50 alone
                // gives "0,50"; both give "20,50".
                for (int i = 0; i < redPacketChecked.length; i++) {
                    redPacketChecked[i] = false;
                }
                redPacketExpanded = false;
                if (redPacketMaxEdit.getText().toString().equals("")) {
                    redPacketText.setText(redPacketMinEdit.getText().toString() + "元以上");
                    shareMoneyRange = redPacketMinEdit.getText().toString() + ",9999999";

                } else if (redPacketMinEdit.getText().toString().equals("")) {
                    redPacketText.setText(redPacketMaxEdit.getText().toString() + "元以下");
                    shareMoneyRange = "0," + redPacketMaxEdit.getText().toString();

                } else {
                    redPacketText.setText(redPacketMinEdit.getText().toString() + "-" + redPacketMaxEdit.getText().toString() + "元");
                    shareMoneyRange = redPacketMinEdit.getText().toString() + "," + redPacketMaxEdit.getText().toString();
                }

                refreshFilterViews();
                loadHallList(); // 刷新房源
            }
        });

        // 搜索父布局点击事件
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SearchActivity with request code 1009. onActivityResult only acts on that
                // code together with result code 1008. hideHotTag is "1" on the agent tab and "0"
                // otherwise.
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("fromHallFragment", "1");

                if (hallType == 3) {
                    intent.putExtra("hideHotTag", "1");
                } else {
                    intent.putExtra("hideHotTag", "0");
                }

                startActivityForResult(intent, 1009);
            }
        });

        // 重置按钮的点击事件
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the five more-panel groups and then confirms. That empties their request
                // values, sets the header back to 更多, closes the panel and reloads, while price,
                // area, red packet and search values stay as they are.
                for (int i = 0; i < floorChecked.length; i++) {
                    floorChecked[i] = false;
                }

                for (int i = 0; i < decorationChecked.length; i++) {
                    decorationChecked[i] = false;
                }

                for (int i = 0; i < typeChecked.length; i++) {
                    typeChecked[i] = false;
                }

                for (int i = 0; i < acreageChecked.length; i++) {
                    acreageChecked[i] = false;
                }

                for (int i = 0; i < orderChecked.length; i++) {
                    orderChecked[i] = false;
                }

                confirmMoreFilter();
            }
        });
    }

    /**
     * 确定筛选后加载列表第一页
     */
    private void loadHallList() {
        // Fetches page 0 with the current hallType and filter fields. pageNum is set to 0 on the
        // calling thread before the worker thread starts and reads it. An OK response whose data
        // is "[]" or "null" goes to case 2 (empty state); any other OK body goes to case 1, which
        // replaces the rows and moves pageNum to 1.
        pageNum = 0;

        new Thread(new Runnable() {
            public void run() {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody requestBody = null;
                // The four bodies match the ones in the refresh and load-more listeners, so a new
                // filter field has to be added in all three places.
                if (hallType == 0) // 拍房
                {
                    requestBody = new FormBody.Builder()
                            .add("action", "doGetCooperitionList")
                            .add("pageNum", String.valueOf(pageNum))
                            .add("searchKey", searchKey)
                            .add("area", areaCode)
                            .add("houseZoneId", houseZoneId)
                            .add("price", priceRange)
                            .add("acreage", acreageRange)
                            .add("floor", floorRange)
                            .add("decorationLevel", decorationLevel)
                            .add("type", houseType)
                            .add("orderType", orderType)
                            .build();

                } else if (hallType == 1) // 分享
                {
                    requestBody = new FormBody.Builder()
                            .add("action", "doGetAllShare")
                            .add("pageNum", String.valueOf(pageNum))
                            .add("searchKey", searchKey)
                            .add("area", areaCode)
                            .add("houseZoneId", houseZoneId)
                            .add("price", priceRange)
                            .add("acreage", acreageRange)
                            .add("floor", floorRange)
                            .add("decorationLevel", decorationLevel)
                            .add("type", houseType)
                            .add("orderType", orderType)
                            .add("shareMoney", shareMoneyRange)
                            .build();

                } else if (hallType == 2) // 房源
                {
                    requestBody = new FormBody.Builder()
                            .add("action", "doGetPublishList")
                            .add("pageNum", String.valueOf(pageNum))
                            .add("searchKey", searchKey)
                            .add("area", areaCode)
                            .add("houseZoneId", houseZoneId)
                            .add("price", priceRange)
                            .add("acreage", acreageRange)
                            .add("floor", floorRange)
                            .add("decorationLevel", decorationLevel)
                            .add("type", houseType)
                            .add("orderType", orderType)
                            .add("appId", SharedPreferencesUtils.getParam(hostActivity, "deviceId", "").toString())
                            .add("token", SharedPreferencesUtils.getParam(hostActivity, "token", "").toString())
                            .build();

                } else // 经纪人
                {
                    // Unlike the refresh and load-more builders, this one maps an empty zone name
                    // to "all" inline and leaves houseZoneName unchanged.
                    requestBody = new FormBody.Builder()
                            .add("action", "doGetAgentList")
                            .add("pageNum", String.valueOf(pageNum))
                            .add("area", areaCode)
                            .add("houseZone", houseZoneName.equals("") ? "all" : houseZoneName) // 经纪人按圈子名称筛选
                            .add("agentLabel", agentLabel)
                            .add("superVTypeId", superVType)
                            .add("token", SharedPreferencesUtils.getParam(hostActivity, "token", "").toString())
                            .add("searchKey", searchKey)
                            .build();
                }

                client.newCall(new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build())
                        .enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0; // 有错误需要弹窗
                                message.obj = "网络不给力，请刷新";
                                hallHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String str = response.body().string();
                                        JSONObject json = new JSONObject(str);

                                        System.out.println(json);

                                        // 成功, 加载列表
                                        if (json.getString("result").equals("OK")) {
                                            String str2 = json.get("data").toString();

                                            // data is compared as text, so both an empty array and
                                            // a JSON null count as no rows.
                                            if (str2.equals("[]") || str2.equals("null")) {
                                                System.out.println("没数据");
                                                Message message = Message.obtain();
                                                message.what = 2;
                                                hallHandler.sendMessage(message);

                                            } else {
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                message.obj = str;
                                                hallHandler.sendMessage(message);
                                            }

                                            // 出现错误, 提示错误信息
                                        } else if (json.getString("result").equals("NK")) {
                                            // An NK answer leaves the current rows in place and
                                            // only shows errorMsg.
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = json.getString("errorMsg");
                                            hallHandler.sendMessage(message);
                                        }

                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        }).start();
    }

    /**
     * 重置filters
     */
    private void resetFilters() {
        // Clears the house filter values and their checked arrays, returns the county selection to
        // row 0, and puts the area, price, more and red packet headers back to their default text
        // and grey colour. The agent label and big-V values and headers are not touched. searchKey
        // becomes "all" while the search box is emptied, as onActivityResult does for an empty
        // keyword.
        acreageRange = "";
        for (int i = 0; i < acreageChecked.length; i++) {
            acreageChecked[i] = false;
        }

        houseZoneId = "";
        // houseZoneName gets "all" while houseZoneId gets empty. The refresh and load-more
        // builders turn this "all" back into empty after their first use.
        houseZoneName = "all";
        areaCode = "all";
        // With row 0 selected again, the next confirmAreaFilter maps the area to "all" unless a
        // county is tapped first.
        countyAdapter.setSelectedPosition(0);
        countyAdapter.notifyDataSetChanged();

        decorationLevel = "";
        for (int i = 0; i < decorationChecked.length; i++) {
            decorationChecked[i] = false;
        }

        floorRange = "";
        for (int i = 0; i < floorChecked.length; i++) {
            floorChecked[i] = false;
        }

        orderType = "";
        for (int i = 0; i < orderChecked.length; i++) {
            orderChecked[i] = false;
        }

        priceRange = "";
        for (int i = 0; i < priceChecked.length; i++) {
            priceChecked[i] = false;
        }

        houseType = "";
        for (int i = 0; i < typeChecked.length; i++) {
            typeChecked[i] = false;
        }

        pageNum = 0;

        shareMoneyRange = "";
        for (int i = 0; i < redPacketChecked.length; i++) {
            redPacketChecked[i] = false;
        }

        areaText.setText("区域");
        areaText.setTextColor(Color.parseColor("#666666"));
        areaArrow.setBackgroundResource(R.mipmap.iconfont_subscript);
        priceText.setText("价格");
        priceText.setTextColor(Color.parseColor("#666666"));
        priceArrow.setBackgroundResource(R.mipmap.iconfont_subscript);
        moreText.setText("更多");
        moreText.setTextColor(Color.parseColor("#666666"));
        moreArrow.setBackgroundResource(R.mipmap.iconfont_subscript);
        redPacketText.setText("红包金额");
        redPacketText.setTextColor(Color.parseColor("#666666"));
        redPacketArrow.setBackgroundResource(R.mipmap.iconfont_subscript);
        searchInput.setText("");
        searchKey = "all";
    }

    /**
     * 刷新筛选框
     */
    private void refreshFilterViews() {

        // 展开区域布局
        if (areaExpanded) {
            // Syncs the six filter headers, their panels and confirmBar with the expanded flags,
            // and sends nothing to the server. An open panel gets the highlight colour and the up
            // arrow. A closed panel is highlighted with the hover arrow only when its header text
            // differs from its default label, which is how a confirmed choice shows.
            areaText.setTextColor(Color.parseColor("#ff5861ee"));
            areaArrow.setBackgroundResource(R.mipmap.iconfont_hide_arrow);
            areaPanel.setVisibility(View.VISIBLE);

            // Copies the adapter's check state into zoneChecked. The loop indexes zoneChecked by
            // zoneList positions, so the two must stay the same length wherever the zone list is
            // rebuilt.
            for (int i = 0; i < zoneList.size(); i++) {
                zoneChecked[i] = zoneAdapter.isChecked(i);
            }

            // 收回区域布局
        } else {
            for (int i = 0; zoneChecked != null && i < zoneChecked.length; i++) {
                if (zoneChecked[i] != zoneChecked[i]) {
                    break;
                }
            }

            // Redraws the zone rows so they reflect the adapter's current checks when the panel
            // closes.
            if (zoneAdapter != null) zoneAdapter.notifyDataSetChanged();

            // The area header is highlighted only if the county confirmed last is still the
            // adapter's selected one. When they differ, the colours are left as they were.
            if (!areaText.getText().toString().equals("区域")) {// 有选中行政区
                if (selectedCountyIndex == countyAdapter.getSelectedPosition()) // 选中的县是同一个
                {
                    areaText.setTextColor(Color.parseColor("#ff5861ee"));
                    areaArrow.setBackgroundResource(R.mipmap.iconfont_subscript_hover);
                }

            } else { // 没选中地区
                areaText.setTextColor(Color.parseColor("#666666"));
                areaArrow.setBackgroundResource(R.mipmap.iconfont_subscript);
            }

            areaPanel.setVisibility(View.GONE);
        }

        // 展开价格布局
        if (priceExpanded) {
            priceText.setTextColor(Color.parseColor("#ff5861ee"));
            priceArrow.setBackgroundResource(R.mipmap.iconfont_hide_arrow);
            pricePanel.setVisibility(View.VISIBLE);

            // 收回价格布局
        } else {
            if (!priceText.getText().toString().equals("价格")) {
                priceText.setTextColor(Color.parseColor("#ff5861ee"));
                priceArrow.setBackgroundResource(R.mipmap.iconfont_subscript_hover);

            } else {
                priceText.setTextColor(Color.parseColor("#666666"));
                priceArrow.setBackgroundResource(R.mipmap.iconfont_subscript);
            }
            pricePanel.setVisibility(View.GONE);
        }

        // 展开更多布局
        if (moreExpanded) {
            moreText.setTextColor(Color.parseColor("#ff5861ee"));
            moreArrow.setBackgroundResource(R.mipmap.iconfont_hide_arrow);
            moreScrollView.setVisibility(View.VISIBLE);

            // 收回更多布局
        } else {
            if (!moreText.getText().toString().equals("更多")) {
                moreText.setTextColor(Color.parseColor("#ff5861ee"));
                moreArrow.setBackgroundResource(R.mipmap.iconfont_subscript_hover);

            } else {
                moreText.setTextColor(Color.parseColor("#666666"));
                moreArrow.setBackgroundResource(R.mipmap.iconfont_subscript);
            }
            moreScrollView.setVisibility(View.GONE);
        }

        // 展开红包金额布局
        if (redPacketExpanded) {
            redPacketText.setTextColor(Color.parseColor("#ff5861ee"));
            redPacketArrow.setBackgroundResource(R.mipmap.iconfont_hide_arrow);
            redPacketPanel.setVisibility(View.VISIBLE);

            // 收回红包金额布局
        } else {
            if (!redPacketText.getText().toString().equals("红包金额")) {
                redPacketText.setTextColor(Color.parseColor("#ff5861ee"));
                redPacketArrow.setBackgroundResource(R.mipmap.iconfont_subscript_hover);

            } else {
                redPacketText.setTextColor(Color.parseColor("#666666"));
                redPacketArrow.setBackgroundResource(R.mipmap.iconfont_subscript);
            }
            redPacketPanel.setVisibility(View.GONE);
        }

        // 展开中介标签布局
        if (labelExpanded) {
            labelText.setTextColor(Color.parseColor("#ff5861ee"));
            labelArrow.setBackgroundResource(R.mipmap.iconfont_hide_arrow);
            labelPanel.setVisibility(View.VISIBLE);

        } else {
            // The label and big-V headers follow the same default-text rule. resetFilters never
            // restores their text, so a confirmed choice stays highlighted across tab switches.
            if (!labelText.getText().toString().equals("中介标签")) {
                labelText.setTextColor(Color.parseColor("#ff5861ee"));
                labelArrow.setBackgroundResource(R.mipmap.iconfont_subscript_hover);

            } else {
                labelText.setTextColor(Color.parseColor("#666666"));
                labelArrow.setBackgroundResource(R.mipmap.iconfont_subscript);
            }

            labelPanel.setVisibility(View.GONE);
        }

        // 展开是否大V布局
        if (bigVExpanded) {
            bigVText.setTextColor(Color.parseColor("#ff5861ee"));
            bigVArrow.setBackgroundResource(R.mipmap.iconfont_hide_arrow);
            bigVPanel.setVisibility(View.VISIBLE);

        } else {
            if (!bigVText.getText().toString().equals("是否大V")) {
                bigVText.setTextColor(Color.parseColor("#ff5861ee"));
                bigVArrow.setBackgroundResource(R.mipmap.iconfont_subscript_hover);

            } else {
                bigVText.setTextColor(Color.parseColor("#666666"));
                bigVArrow.setBackgroundResource(R.mipmap.iconfont_subscript);
            }

            bigVPanel.setVisibility(View.GONE);
        }

        // 刷新确定框的可视状态
        if (areaExpanded || priceExpanded || labelExpanded || redPacketExpanded || moreExpanded || bigVExpanded) {
            confirmBar.setVisibility(View.VISIBLE);
        } else {
            confirmBar.setVisibility(View.GONE);
        }
    }

    /**
     * 根据点击index加载圈子数据
     */
    private void loadZones(final int index) {
        // Reads the county name from the tapped county row and requests its zones, and case 4
        // replaces the zone list with the result. If the row cannot be parsed, the area field is
        // sent empty.
        new Thread(new Runnable() {
            public void run() {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                // This local shadows the static areaCode, so loading zones does not change the
                // list filter; only confirmAreaFilter does.
                String areaCode = ""; // 行政区名称
                try {
                    JSONObject json = new JSONObject(countyList.get(index).toString());
                    areaCode = json.get("area").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentAuthZoneList")
                        .add("area", areaCode)    // 行政区名称
                        .build();

                client.newCall(new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build())
                        .enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                hallHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        JSONObject json = new JSONObject(response.body().string());
                                        if (json.getString("result").equals("OK")) {
                                            Message message = Message.obtain();
                                            message.what = 4;
                                            message.obj = json;
                                            hallHandler.sendMessage(message);

                                        } else if (json.getString("result").equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = json.getString("errorMsg");
                                            hallHandler.sendMessage(message);
                                        }
                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        }).start();


    }

    /**
     * 确定并更新更多筛选框
     */
    private void confirmMoreFilter() {
        /** 定义一份总共选中的数量, 在后面的更多筛选中, 大于1用多选3个字, 为1是采用最后一个点击的单词, 0为更多*/
        int totalChecked = 0;
        // Rebuilds the five request values from the checked arrays in a fixed order (floor,
        // decoration, type, acreage, order), counting checked chips across all groups. Example:
        // acreage row 0 and order row 1 checked give acreageRange "0,50", orderType
        // "priceHigh2Low" and a count of 2. If only decoration row 3 is checked, checkedString is
        // 精装修.
        String checkedString = "";

        // Each value is emptied first, so a group with nothing checked sends an empty field.
        floorRange = ""; // 楼层的筛选框
        for (int i = 0; i < floorChecked.length; i++) { // 存储楼层的编码
            if (floorChecked[i]) {
                totalChecked += 1;
                checkedString = floorNames[i];

                // Several choices in one group are joined with "|". Example: floor rows 0 and 2
                // give "0,6|12,99999".
                if (!floorRange.equals("")) {
                    floorRange += "|";
                }
                if (i == 0) floorRange += "0,6";
                else if (i == 1) floorRange += "6,12";
                else if (i == 2) floorRange += "12,99999";
            }
        }

        for (int i = 0; i < floorChecked.length; i++) {
            floorChecked[i] = floorChecked[i];
        }


        decorationLevel = ""; // 装修的筛选框
        for (int i = 0; i < decorationChecked.length; i++) { // 存储装修的编码
            if (decorationChecked[i]) {
                totalChecked += 1;
                checkedString = decorationNames[i];

                if (!decorationLevel.equals("")) {
                    decorationLevel += "|";
                }
                // Decoration values are sent as their Chinese names, not as codes.
                if (i == 0) decorationLevel += "毛坯";
                else if (i == 1) decorationLevel += "简单装修";
                else if (i == 2) decorationLevel += "中等装修";
                else if (i == 3) decorationLevel += "精装修";
                else if (i == 4) decorationLevel += "豪华装修";
            }
        }

        for (int i = 0; i < decorationChecked.length; i++) {
            decorationChecked[i] = decorationChecked[i];
        }


        houseType = ""; // 类型的筛选框
        for (int i = 0; i < typeChecked.length; i++) { // 存储类型的编码
            if (typeChecked[i]) {
                totalChecked += 1;
                checkedString = typeNames[i];

                if (!houseType.equals("")) {
                    houseType += "|";
                }
                if (i == 0) houseType += "住宅";
                else if (i == 1) houseType += "公寓";
                else if (i == 2) houseType += "别墅";
                else if (i == 3) houseType += "平房";
                else if (i == 4) houseType += "其他";
            }
        }

        for (int i = 0; i < typeChecked.length; i++) {
            typeChecked[i] = typeChecked[i];
        }


        acreageRange = ""; // 面积的筛选框
        for (int i = 0; i < acreageChecked.length; i++) { // 存储面积的编码
            if (acreageChecked[i]) {
                totalChecked += 1;
                checkedString = acreageNames[i];

                if (!acreageRange.equals("")) {
                    acreageRange += "|";
                }
                // Acreage codes follow acreageNames, and the last row uses 99999 as its open upper
                // end.
                if (i == 0) acreageRange += "0,50";
                else if (i == 1) acreageRange += "50,70";
                else if (i == 2) acreageRange += "70,90";
                else if (i == 3) acreageRange += "90,110";
                else if (i == 4) acreageRange += "110,130";
                else if (i == 5) acreageRange += "130,150";
                else if (i == 6) acreageRange += "150,200";
                else if (i == 7) acreageRange += "200,99999";
            }
        }

        for (int i = 0; i < acreageChecked.length; i++) {
            acreageChecked[i] = acreageChecked[i];
        }


        orderType = "";  // 排序的筛选框
        for (int i = 0; i < orderChecked.length; i++) { // 存储排序的编码
            if (orderChecked[i]) {
                totalChecked += 1;
                checkedString = orderNames[i];

                if (!orderType.equals("")) {
                    orderType += "|";
                }
                // Sort codes are English tokens, unlike the decoration and type values.
                if (i == 0) orderType += "priceLow2High";
                else if (i == 1) orderType += "priceHigh2Low";
                else if (i == 2) orderType += "acreageHigh2Low";
            }
        }

        for (int i = 0; i < orderChecked.length; i++) {
            orderChecked[i] = orderChecked[i];
        }

        if (totalChecked != 0) {
            if (totalChecked == 1) {
                moreText.setText(checkedString);
            } else {
                moreText.setText("多选");
            }
        } else {
            moreText.setText("更多");
        }

        // The flag is cleared before refreshFilterViews, so the panel is hidden and the new header
        // text decides its colour.
        moreExpanded = false;
        refreshFilterViews();
        loadHallList();
    }


    /**
     * 确定并更新区域筛选框
     */
    private void confirmAreaFilter() {
        /** 定义一份总共选中的数量, 在下面的圈子确定中, 大于1用多选3个字, 为1是采用最后一个点击的圈子名称, 0为行政区名称*/
        int totalChecked = 0;
        // Turns the county selection and the zone checks into areaCode, houseZoneId and
        // houseZoneName, sets the area header, closes the panel and reloads. The county comes from
        // the adapter's selected position, and zones are counted from the adapter's check state.
        String checkedString = "";

        // Recorded so refreshFilterViews can tell whether the county on the header is the
        // confirmed one.
        selectedCountyIndex = countyAdapter.getSelectedPosition();
        if (countyAdapter.getSelectedPosition() == 0) // 选中不限
        {
            areaCode = "all";
            houseZoneId = "";
            houseZoneName = "";

        } else // 选中某个实际的地址
        {
            try {
                JSONObject json = new JSONObject(countyList.get(countyAdapter.getSelectedPosition()).toString());
                checkedString = json.get("area").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Holds the highest checked zone row. It is only read when exactly one zone is
            // checked.
            int lastChecked = 0;
            for (int i = 0; i < zoneList.size(); i++) {
                if (zoneAdapter.isChecked(i)) {
                    zoneChecked[i] = true;
                    totalChecked += 1;
                    lastChecked = i;
                }
            }

            if (totalChecked == 0) {
                areaText.setText(checkedString);
                areaCode = checkedString;
                houseZoneId = "";
                houseZoneName = "";

            } else if (totalChecked == 1) { // 只选中一个圈子
                // With one zone checked, row 0 (不限) means the whole county, and any other row
                // gives that zone's id and name. Example: a single checked zone with zoneId 15
                // sends areaCode as the county, houseZoneId "15" and that zone's name.
                areaCode = checkedString;
                if (lastChecked != 0) // 表示取到的是某个圈子名称, 而不是不限
                {
                    try {
                        JSONObject json = new JSONObject(zoneList.get(lastChecked).toString());
                        areaText.setText(json.get("zoneName").toString());
                        houseZoneId = json.get("zoneId").toString();
                        houseZoneName = json.get("zoneName").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else { // 采用的是行政区名字, 而不是不限
                    areaText.setText(checkedString);
                    houseZoneId = ""; // 此情况下houseZoneId和houseZoneName都为空
                    houseZoneName = "";
                }

            } else { // 区域有多个圈子的时候, 多选的范围在zoneChecked
                // With several zones checked, ids and names are joined with "|" in list order. For
                // example, zones with ids 11 and 15 give houseZoneId "11|15", and the header shows
                // 多选.
                houseZoneId = "";
                houseZoneName = "";
                areaText.setText("多选");
                for (int i = 0; i < zoneChecked.length; i++) {
                    if (zoneAdapter.isChecked(i)) {
                        try {
                            JSONObject json = new JSONObject(zoneList.get(i).toString());

                            if (!houseZoneId.equals("")) {
                                houseZoneId += "|";
                            }
                            houseZoneId += json.get("zoneId").toString();

                            if (!houseZoneName.equals("")) {
                                houseZoneName += "|";
                            }
                            houseZoneName += json.get("zoneName").toString();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }


        // Closing before refreshFilterViews lets it hide the panel and apply the new header
        // colour.
        areaExpanded = false;

        refreshFilterViews();
        loadHallList(); // 刷新房源
    }

    /**
     * 确定并更新中介标签筛选框
     */
    private void confirmLabelFilter() {
        /** 定义一份总共选中的数量, 在下面的中介标签确定中, 大于1用多选3个字, 为1是采用最后一个点击的标签名称, 0为不限*/
        int totalChecked = 0;
        // Counts the checked label rows, then writes agentLabel: "all" when none is checked or
        // only 不限 is, the label name when one other row is, and names joined by "|" for several
        // (shown as 多选). When nothing is checked, the header text is left as it was.
        int lastChecked = 0;

        for (int i = 0; i < labelList.size(); i++) { // 找到最终选中的标签
            if (labelAdapter.isChecked(i)) {
                labelChecked[i] = true;

                totalChecked += 1;
                lastChecked = i;
            }
        }


        // Cleared first, so the "|" joining in the several-rows branch starts from empty.
        agentLabel = "";
        if (totalChecked == 0) // 点击的是不限
        {
            agentLabel = "all";

        } else if (totalChecked == 1) // 选中某个实际的标签
        {
            if (lastChecked != 0) // 表示取到的是某个中介标签名称, 而不是不限
            {
                try {
                    JSONObject json = new JSONObject(labelList.get(lastChecked).toString());

                    labelText.setText(json.get("labelName").toString());
                    agentLabel = json.get("labelName").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else { // 不限
                labelText.setText("中介标签");
                agentLabel = "all";
            }

        } else {
            labelText.setText("多选");

            for (int i = 0; i < labelChecked.length; i++) {
                if (labelAdapter.isChecked(i)) {
                    try {
                        JSONObject json = new JSONObject(labelList.get(i).toString());

                        if (!agentLabel.equals("")) {
                            agentLabel += "|";
                        }
                        agentLabel += json.get("labelName").toString();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        labelExpanded = false;

        refreshFilterViews();
        loadHallList(); // 刷新房源
    }

    /**
     * 确定并更新是否大V筛选框
     */
    private void confirmBigVFilter() {
        /** 定义一份总共选中的数量, 在下面的是否大V确定中, 大于1用多选3个字, 为1是采用最后一个点击的标签名称, 0为不限*/
        int totalChecked = 0;
        // Same steps as confirmLabelFilter, but it sends the rows' "id" values from bigVList
        // instead of names. Example: row 2 alone gives superVType "2", and rows 1 and 3 together
        // give "1|3".
        int lastChecked = 0;

        for (int i = 0; i < bigVList.size(); i++) { // 找到最终选中的标签
            if (bigVAdapter.isChecked(i)) {
                bigVChecked[i] = true;

                totalChecked += 1;
                lastChecked = i;
            }
        }


        // Cleared first, so the "|" joining starts from empty.
        superVType = "";
        if (totalChecked == 0) // 点击的是不限
        {
            superVType = "all";

        } else if (totalChecked == 1) // 选中某个实际的标签
        {
            if (lastChecked != 0) // 表示取到的是某个类型, 而不是不限
            {
                try {
                    JSONObject json = new JSONObject(bigVList.get(lastChecked).toString());

                    bigVText.setText(json.get("labelName").toString());
                    superVType = json.get("id").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else { // 不限
                bigVText.setText("是否大V");
                superVType = "all";
            }

        } else {
            bigVText.setText("多选");

            for (int i = 0; i < bigVChecked.length; i++) {
                if (bigVAdapter.isChecked(i)) {
                    try {
                        JSONObject json = new JSONObject(bigVList.get(i).toString());

                        if (!superVType.equals("")) {
                            superVType += "|";
                        }
                        superVType += json.get("id").toString();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        bigVExpanded = false;

        refreshFilterViews();
        loadHallList(); // 刷新房源
    }

    /**
     * 更新更多筛选框的选项
     */
    private void refreshMoreOptions(boolean isUpdate) {
        // Redraws the five chip groups of the more panel from their checked arrays, using the
        // checked item layout for a checked chip and the unchecked layout otherwise. Each chip
        // stores its index as its tag; a tap flips that index and redraws with isUpdate false, so
        // the arrays hold the pending choice until confirmMoreFilter reads them. Both branches
        // build the same five groups.
        int margin = 20;

        acreageGroup.setMargin(margin);
        floorGroup.setMargin(margin);
        decorationGroup.setMargin(margin);
        typeGroup.setMargin(margin);
        orderGroup.setMargin(margin);

        // The acreage group is cleared here for both branches, while the other four are cleared
        // inside each branch just before they are filled.
        acreageGroup.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();

        if (isUpdate) {
            for (int i = 0; i < acreageChecked.length; i++) {
                TextView textView;
                if (acreageChecked[i]) {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_checked, null);
                } else {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_unchecked, null);
                }
                textView.setText(acreageNames[i]);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The tag was set from the loop index, so parsing it back gives the array
                        // position this chip controls.
                        int index = Integer.parseInt(v.getTag().toString());
                        if (acreageChecked[index]) {
                            acreageChecked[index] = false;
                        } else {
                            acreageChecked[index] = true;
                        }

                        refreshMoreOptions(false);
                    }
                });

                acreageGroup.addView(textView);
            }

            floorGroup.removeAllViews();
            for (int i = 0; i < floorChecked.length; i++) {
                TextView textView;
                if (floorChecked[i]) {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_checked, null);
                } else {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_unchecked, null);
                }
                textView.setText(floorNames[i]);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = Integer.parseInt(v.getTag().toString());
                        if (floorChecked[index]) {
                            floorChecked[index] = false;
                        } else {
                            floorChecked[index] = true;
                        }

                        refreshMoreOptions(false);
                    }
                });

                floorGroup.addView(textView);
            }

            decorationGroup.removeAllViews();
            for (int i = 0; i < decorationChecked.length; i++) {
                TextView textView;
                if (decorationChecked[i]) {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_checked, null);
                } else {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_unchecked, null);
                }
                textView.setText(decorationNames[i]);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = Integer.parseInt(v.getTag().toString());
                        if (decorationChecked[index]) {
                            decorationChecked[index] = false;
                        } else {
                            decorationChecked[index] = true;
                        }

                        refreshMoreOptions(false);
                    }
                });

                decorationGroup.addView(textView);
            }

            typeGroup.removeAllViews();
            for (int i = 0; i < typeChecked.length; i++) {
                TextView textView;
                if (typeChecked[i]) {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_checked, null);
                } else {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_unchecked, null);
                }
                textView.setText(typeNames[i]);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = Integer.parseInt(v.getTag().toString());
                        if (typeChecked[index]) {
                            typeChecked[index] = false;
                        } else {
                            typeChecked[index] = true;
                        }

                        refreshMoreOptions(false);
                    }
                });

                typeGroup.addView(textView);
            }

            orderGroup.removeAllViews();
            for (int i = 0; i < orderChecked.length; i++) {
                TextView textView;
                if (orderChecked[i]) {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_checked, null);
                } else {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_unchecked, null);
                }
                textView.setText(orderNames[i]);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = Integer.parseInt(v.getTag().toString());
                        if (orderChecked[index]) {
                            orderChecked[index] = false;
                        } else {
                            orderChecked[index] = true;
                        }

                        // Order chips are single-select. After the tapped chip is flipped, every
                        // other order chip is cleared, so a second tap on the same chip leaves
                        // none checked.
                        for (int i = 0; i < orderChecked.length; i++) {
                            if (i != index) {
                                orderChecked[i] = false;
                            }
                        }

                        refreshMoreOptions(false);
                    }
                });

                orderGroup.addView(textView);
            }


        } else {
            // Used by the chip taps, and redraws with the same layouts and listeners as the branch
            // above.
            for (int i = 0; i < acreageChecked.length; i++) {
                TextView textView;
                if (acreageChecked[i]) {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_checked, null);
                } else {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_unchecked, null);
                }
                textView.setText(acreageNames[i]);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = Integer.parseInt(v.getTag().toString());
                        if (acreageChecked[index]) {
                            acreageChecked[index] = false;
                        } else {
                            acreageChecked[index] = true;
                        }

                        refreshMoreOptions(false);
                    }
                });

                acreageGroup.addView(textView);
            }

            floorGroup.removeAllViews();
            for (int i = 0; i < floorChecked.length; i++) {
                TextView textView;
                if (floorChecked[i]) {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_checked, null);
                } else {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_unchecked, null);
                }
                textView.setText(floorNames[i]);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = Integer.parseInt(v.getTag().toString());
                        if (floorChecked[index]) {
                            floorChecked[index] = false;
                        } else {
                            floorChecked[index] = true;
                        }

                        refreshMoreOptions(false);
                    }
                });

                floorGroup.addView(textView);
            }

            decorationGroup.removeAllViews();
            for (int i = 0; i < decorationChecked.length; i++) {
                TextView textView;
                if (decorationChecked[i]) {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_checked, null);
                } else {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_unchecked, null);
                }
                textView.setText(decorationNames[i]);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = Integer.parseInt(v.getTag().toString());
                        if (decorationChecked[index]) {
                            decorationChecked[index] = false;
                        } else {
                            decorationChecked[index] = true;
                        }

                        refreshMoreOptions(false);
                    }
                });

                decorationGroup.addView(textView);
            }

            typeGroup.removeAllViews();
            for (int i = 0; i < typeChecked.length; i++) {
                TextView textView;
                if (typeChecked[i]) {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_checked, null);
                } else {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_unchecked, null);
                }
                textView.setText(typeNames[i]);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = Integer.parseInt(v.getTag().toString());
                        if (typeChecked[index]) {
                            typeChecked[index] = false;
                        } else {
                            typeChecked[index] = true;
                        }

                        refreshMoreOptions(false);
                    }
                });

                typeGroup.addView(textView);
            }

            orderGroup.removeAllViews();
            for (int i = 0; i < orderChecked.length; i++) {
                TextView textView;
                if (orderChecked[i]) {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_checked, null);
                } else {
                    textView = (TextView) inflater.inflate(R.layout.item_more_option_unchecked, null);
                }
                textView.setText(orderNames[i]);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = Integer.parseInt(v.getTag().toString());
                        if (orderChecked[index]) {
                            orderChecked[index] = false;
                        } else {
                            orderChecked[index] = true;
                        }

                        // Same single-select rule as in the first branch.
                        for (int i = 0; i < orderChecked.length; i++) {
                            if (i != index) {
                                orderChecked[i] = false;
                            }
                        }

                        refreshMoreOptions(false);
                    }
                });

                orderGroup.addView(textView);
            }
        }
    }

    /**
     * Applies a keyword returned by SearchActivity. Only request code 1009 (the search bar)
     * together with result code 1008 is handled, and an empty keyword clears the box and sends
     * "all". In both branches page 0 is reloaded with the other filters unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1008 && requestCode == 1009) {
            String searchKeyWord = data.getStringExtra("searchKey");
            if (!searchKeyWord.equals("")) {
                searchKey = searchKeyWord;
                searchInput.setText(searchKeyWord);

                loadHallList();
            } else // 表示搜索内容为空
            {
                searchKey = "all";
                searchInput.setText("");

                loadHallList();
            }
        }
    }
}
