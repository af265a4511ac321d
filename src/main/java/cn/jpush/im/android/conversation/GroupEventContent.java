/*
 * Builds group event notification content, such as the message shown when members are added.
 * create checks the inputs and, for member additions, adds the new members to the "other members"
 * set. It then resolves display names through Validator.getDisplayNames, notes whether the current
 * user is among the affected users, and caps the other members at 300 without the operator or the
 * current user. The public seven-argument constructor chains to the private one and adds those
 * other-member names. The short public constructor leaves every name list null and keeps only the
 * extra string.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupEventContent extends EventNotificationContent {
	private static final String TAG = "";

	/**
	 * 创建群组事件消息
	 * @param groupID 群组id
	 * @param operator 操作者id
	 * @param type 事件类型
	 * @param extra 添加自定义字符串
	 * */
	public GroupEventContent(long groupID, long operator,
							 EventNotificationType type, boolean isContainMe, String extra) {
		// The chained constructor has no extra parameter, so extra is set afterwards.
		this(groupID, operator, type, null, null, isContainMe, null);
		this.extra = extra;
	}

	/**
	 * 创建群组事件消息
	 * @param groupID 群组id
	 * @param type 事件类型
	 * @param userNames 用户名字
	 * @param userDisplayNames 用户显示名字
	 * @param isContainsMyself 是否包含自己
	 */
	private GroupEventContent(long groupID, long operator, EventNotificationType type,
							  List<String> userNames, List<String> userDisplayNames,
							  boolean isContainsMyself) {
		this.groupID = groupID;
		this.operator = operator;
		this.eventNotificationType = type;
		this.userNames = userNames;
		this.userDisplayNames = userDisplayNames;
		this.isContainsMyself = isContainsMyself;
		// Every instance gets the eventNotification content type, whatever the event type.
		this.contentType = ContentType.eventNotification;
	}

	@Override
	public List<String> getUserDisplayNames() {
		// Returns the stored list itself, so changes made by the caller reach this content.
		return userDisplayNames;
	}

	@Override
	public List<String> getOtherMemberDisplayNames() {
		return otherMemberDisplayNames;
	}

	public static GroupEventContent create(long groupID, long operator,
						   EventNotificationType type, List<Long> userIDs, List<String> userNames, Set<Long> otherMemberIDs) {

		// 校验数据
		if (userIDs.isEmpty() || userNames.isEmpty()) {
			Logger.warn(TAG, strings);
			return null;
		} else {
			if (type == EventNotificationType.group_member_added) {
				if (otherMemberIDs == null) {
					otherMemberIDs = new HashSet<Long>(userIDs);
				} else {
					// A non-null set passed by the caller is changed in place, so the added users
					// also appear in the caller's set.
					otherMemberIDs.addAll(userIDs);
				}
			}

			List<String> userDisplayNames = Validator.getDisplayNames(groupID, userIDs);
			boolean isContainsMyself = false;
			if (userIDs.contains(UserSession.getMyUid())) {
				isContainsMyself = true;
			}

			List<String> otherMemberDisplayNames = null;
			if (otherMemberIDs != null) {
				List<Long> newOtherMemberIDs;
				// 最多取300个成员
				if (otherMemberIDs.size() > 300) {
					Long[] array = new Long[otherMemberIDs.size()];
					otherMemberIDs.toArray(array);
					newOtherMemberIDs = new ArrayList<Long>(Arrays.asList(Arrays.copyOf(array, 300)));
				} else {
					newOtherMemberIDs = new ArrayList<Long>(otherMemberIDs);
				}
				// Boxing to Long calls remove(Object), which removes the value. An int argument
				// would call remove(int) and delete by position instead.
				newOtherMemberIDs.remove(Long.valueOf(operator));
				newOtherMemberIDs.remove(Long.valueOf(UserSession.getMyUid()));
				otherMemberDisplayNames = Validator.getDisplayNames(groupID, newOtherMemberIDs);
			}

			return new GroupEventContent(groupID, operator, type, userNames, userDisplayNames,
					isContainsMyself, otherMemberDisplayNames);
		}
	}

	public GroupEventContent(long groupID, long operator,
							  EventNotificationType type, List<String> userNames, List<String> userDisplayNames,
							  boolean isContainsMyself, List<String> otherMemberDisplayNames) {
		// The extra list is stored after the shared fields are set by the private constructor.
		this(groupID, operator, type, userNames, userDisplayNames, isContainsMyself);
		this.otherMemberDisplayNames = otherMemberDisplayNames;
	}

	/**
	 * 说明：设置自定义描述
	 *
	 * @param custom 自定描述
	 */
	public final void setCustom(String custom) {
		this.custom = custom;
	}

    /**
     * Warning text used when create rejects empty input.
     */
    private static final String strings;

    static {
        // XOR-encoded with a rolling five-value key
        char[] chars = "".toCharArray();
        int[] key = {14, 11, 101, 3, 32};
        for (int pos = 0; pos < chars.length; pos++) {
            // The key index wraps with pos % 5 over this string's characters.
            chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
        }
        strings = new String(chars).intern();
    }
}
