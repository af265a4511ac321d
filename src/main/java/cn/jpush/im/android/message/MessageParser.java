/*
 * Turns instant-messaging payloads from the server into ChatMessage objects and files them in
 * their conversations. buildMessage is the core step: it parses the JSON body, rejects malformed
 * or unsupported messages, fills missing target and sender fields, and sets status by direction.
 * messageFromPacket and messageFromEvent handle one message each and add it to its conversation
 * through attachConversation. convertMessages handles a sync batch: it builds each message,
 * resolves one conversation, counts new unread received messages, sorts the batch and appends it
 * asynchronously. Direction comes from comparing the sender uid with UserSession's uid. Every
 * error report calls ErrorReporter.resetError before ErrorReporter.report.
 */
package cn.jpush.im.android.message;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jmessage.support.google.gson.JsonElement;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.async.Continuation;
import cn.jpush.im.android.protocol.packets.event.MessageEvent2;
import cn.jpush.im.android.protocol.packets.message.ImMessagePacket;
import cn.jpush.im.android.proto.sync.receipt.MessageSyncEntry;
import cn.jpush.im.android.common.ErrorReporter;
import cn.jpush.im.android.conversation.AbstractConversation;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.db.ConversationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MessageParser {

	/**
	 * Decoded log and error text indexed by every method below; filled once when the class loads.
	 */
	private static final String[] STRINGS;

	// 类加载时对字符串表逐个进行异或解码
	static {
		// Twenty-three entries, indices 0 to 22; the state machine below writes them in ascending
		// order and assigns the field only after index 22.
		String[] decoded = new String[23];
		String encoded = "";
		int state = -1;
		int index = 0;
		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos;
			int decoding;
			if (length <= 1) {
				pos = 0;
				decoding = 1;
			} else {
				pos = 0;
				decoding = 0;
			}
			while (true) {
				if (decoding != 0) {
					int keyIndex = pos;
					while (true) {
						char ch = chars[pos];
						int key;
						// Same rotating scheme as in the other detector class but with a different
						// set of five keys, chosen by position modulo 5.
						switch (keyIndex % 5) {
						case 0:
							key = 77;
							break;
						case 1:
							key = 78;
							break;
						case 2:
							key = 89;
							break;
						case 3:
							key = 5;
							break;
						default:
							key = 56;
							break;
						}
						chars[pos] = (char) (ch ^ key);
						keyIndex++;
						if (length != 0) {
							break;
						}
						pos = length;
					}
					pos = keyIndex;
					decoding = 0;
					continue;
				}
				if (length <= pos) {
					String value = new String(chars).intern();
					// State -1 (default branch) writes index 0, each following state writes the
					// next index, and state 21 writes index 22 and leaves the loop.
					switch (state) {
					case 0:
						decoded[index] = value;
						index = 2;
						encoded = "";
						state = 1;
						break;
					case 1:
						decoded[index] = value;
						index = 3;
						encoded = "";
						state = 2;
						break;
					case 2:
						decoded[index] = value;
						index = 4;
						encoded = "";
						state = 3;
						break;
					case 3:
						decoded[index] = value;
						encoded = "";
						state = 4;
						index = 5;
						break;
					case 4:
						decoded[index] = value;
						index = 6;
						encoded = "";
						state = 5;
						break;
					case 5:
						decoded[index] = value;
						index = 7;
						encoded = "";
						state = 6;
						break;
					case 6:
						decoded[index] = value;
						index = 8;
						encoded = "";
						state = 7;
						break;
					case 7:
						decoded[index] = value;
						index = 9;
						encoded = "";
						state = 8;
						break;
					case 8:
						decoded[index] = value;
						encoded = "";
						state = 9;
						index = 10;
						break;
					case 9:
						decoded[index] = value;
						encoded = "";
						state = 10;
						index = 11;
						break;
					case 10:
						decoded[index] = value;
						encoded = "";
						index = 12;
						state = 11;
						break;
					case 11:
						decoded[index] = value;
						encoded = "";
						state = 12;
						index = 13;
						break;
					case 12:
						decoded[index] = value;
						encoded = "";
						state = 13;
						index = 14;
						break;
					case 13:
						decoded[index] = value;
						encoded = "";
						state = 14;
						index = 15;
						break;
					case 14:
						decoded[index] = value;
						encoded = "";
						state = 15;
						index = 16;
						break;
					case 15:
						decoded[index] = value;
						encoded = "";
						state = 16;
						index = 17;
						break;
					case 16:
						decoded[index] = value;
						encoded = "";
						state = 17;
						index = 18;
						break;
					case 17:
						decoded[index] = value;
						encoded = "";
						state = 18;
						index = 19;
						break;
					case 18:
						decoded[index] = value;
						encoded = "";
						state = 19;
						index = 20;
						break;
					case 19:
						decoded[index] = value;
						encoded = "";
						state = 20;
						index = 21;
						break;
					case 20:
						decoded[index] = value;
						index = 22;
						encoded = "";
						state = 21;
						break;
					case 21:
						decoded[index] = value;
						// The field is published only once every slot is filled.
						STRINGS = decoded;
						break outer;
					default:
						decoded[index] = value;
						encoded = "";
						index = 1;
						state = 0;
						break;
					}
					break;
				}
				decoding = 1;
			}
		}
	}

	/**
	 * Returns null, after logging and reporting error 871315, when the packet is null, its body is
	 * empty, or building or attaching throws; a null result from buildMessage or
	 * attachConversation is returned as is, without this extra report.
	 */
	public static Message messageFromPacket(ImMessagePacket packet,
			int unreceiptCnt) {
		if (packet != null) {
			// Any sender other than the logged-in user makes the message incoming; a message sent
			// by this user from another device counts as outgoing.
			boolean isIncoming = packet.getFromUid() != UserSession
					.getMyUid() ? true : false; // 通过发送者id与登陆用户id对比得出消息收发类型

			MessageDirect direct = isIncoming ? MessageDirect.receive
					: MessageDirect.send;
			// The body is the message JSON that buildMessage parses; an empty body is rejected
			// before any parsing.
			String body = packet.getContent().getBody().toStringUtf8();
			if (!TextUtils.isEmpty(body)) {
				try {
					Logger.debug(STRINGS[11], STRINGS[22] + body);

					MessageSendingOptions options = new MessageSendingOptions();
					// The packet carries a "no notification" flag, so showNotification is its
					// negation: a packet with noNotification true gives showNotification false.
					options.setShowNotification(packet.getOptions().getNoNotification() ? false : true);
					options.setCustomNotificationEnabled(packet.getContent().getNotification().getCustomNotification());
					options.setNotificationTitle(packet.getContent().getNotification().getTitle()
							.toStringUtf8());
					options.setNotificationText(packet.getContent().getNotification().getText()
							.toStringUtf8());
					options.setNotificationAtPrefix(packet.getContent().getNotification().getAtPrefix()
							.toStringUtf8());

					// createTime is passed as the unreceipt mtime; buildMessage would use
					// createTime for an outgoing message anyway when this value is 0, so both give
					// the same result.
					Message message = attachConversation(buildMessage(body, direct,
							packet.getCreateTime(), packet.getServerMsgId(), unreceiptCnt,
							packet.getCreateTime(), options, true));
					Logger.debug(STRINGS[11], STRINGS[19]
							+ message);
					return message;
				} catch (Exception e) {
					Logger.errorWithCause(STRINGS[11],
							STRINGS[21]
									+ e.getMessage(), e);
					// The error state is reset before each report so that only this failure, code
					// 871315, is recorded.
					ErrorReporter.resetError();
					ErrorReporter.report(871315, STRINGS[4], null);
					return null;
				}
			}
			// An empty body and a null packet are logged with the same message and reported with
			// the same code.
			Logger.error(STRINGS[11], STRINGS[20]);
			ErrorReporter.resetError();
			ErrorReporter.report(871315, STRINGS[4], null);
			return null;
		}
		Logger.error(STRINGS[11], STRINGS[20]);
		ErrorReporter.resetError();
		ErrorReporter.report(871315, STRINGS[4], null);
		return null;
	}

	/**
	 * Same flow as messageFromPacket, but the event carries no notification settings, so the
	 * message gets null sending options.
	 */
	public static Message messageFromEvent(MessageEvent2 event,
			int unreceiptCnt) {
		if (event != null) {
			boolean isIncoming = event.getFromUid() != UserSession
					.getMyUid() ? true : false; // 通过发送者id与登陆用户id对比得出消息收发类型
			MessageDirect direct = isIncoming ? MessageDirect.receive
					: MessageDirect.send;
			String body = event.getContent().toStringUtf8();
			if (!TextUtils.isEmpty(body)) {
				try {
					Logger.debug(STRINGS[11], STRINGS[22] + body);
					// reportError is true, so a validation failure inside buildMessage is reported
					// there; this method then returns the null that attachConversation passes
					// through.
					Message message = attachConversation(buildMessage(body, direct,
							event.getCreateTime(), event.getServerMsgId(), unreceiptCnt,
							event.getCreateTime(), null, true));
					Logger.debug(STRINGS[11], STRINGS[19]
							+ message);
					return message;
				} catch (Exception e) {
					Logger.errorWithCause(STRINGS[11],
							STRINGS[21]
									+ e.getMessage(), e);
					ErrorReporter.resetError();
					ErrorReporter.report(871315, STRINGS[4], null);
					return null;
				}
			}
			Logger.error(STRINGS[11], STRINGS[20]);
			ErrorReporter.resetError();
			ErrorReporter.report(871315, STRINGS[4], null);
			return null;
		}
		Logger.error(STRINGS[11], STRINGS[20]);
		ErrorReporter.resetError();
		ErrorReporter.report(871315, STRINGS[4], null);
		return null;
	}

	/**
	 * Builds messages for a batch of sync packets and appends them to one conversation. The
	 * conversation is looked up from the first message that builds and then reused for the whole
	 * batch. The returned result holds null when nothing could be built, when no conversation
	 * could be found, or when appendMessages does not yield true; otherwise it holds the sorted
	 * list.
	 */
	public static AsyncResult<List<ChatMessage>> convertMessages(long timeStamp,
			List<ImMessagePacket> packets,
			Map<Long, MessageSyncEntry> sessionMap,
			Collection<Long> unreceiptSids, Collection<Long> receiptSids) {
		List<ChatMessage> result = new ArrayList();
		// 通过登陆用户id对比消息的发送接收方，以得出消息发送方向
		long myId = UserSession.getMyUid();

		AbstractConversation conversation = null;
		ChatMessage lastMessage = null;

		int unreadNotCount = 0;

		// Notification options are built per packet, in the same way as in messageFromPacket, so
		// each message keeps its own settings.
		for (ImMessagePacket packet : packets) {
			MessageSendingOptions options = new MessageSendingOptions();
			options.setShowNotification(packet.getOptions().getNoNotification() ? false : true);
			options.setCustomNotificationEnabled(packet.getContent().getNotification().getCustomNotification());
			options.setNotificationTitle(packet.getContent().getNotification().getTitle()
					.toStringUtf8());
			options.setNotificationText(packet.getContent().getNotification().getText()
					.toStringUtf8());
			options.setNotificationAtPrefix(packet.getContent().getNotification().getAtPrefix()
					.toStringUtf8());

			int unreceiptCnt = 0;
			long unreceiptMtime = 0;

			boolean isIncoming = packet.getFromUid() != myId;

			// Receipt data from sessionMap, keyed by server message id, is used only for messages
			// this user sent; received messages keep a count and mtime of 0.
			if (!isIncoming) {
				MessageSyncEntry e = sessionMap
						.get(packet.getServerMsgId());
				if (e != null) {
					unreceiptCnt = e.getUnreceiptCount();
					unreceiptMtime = e.getUnreceiptMtime();
					Logger.debug(
									STRINGS[11],
									new StringBuilder(STRINGS[15])
											.append(unreceiptCnt).append(STRINGS[17])
											.append(unreceiptMtime).toString());
				} else {
					// An mtime of 0 makes buildMessage fall back to the message's createTime.
					unreceiptCnt = 0;
					unreceiptMtime = 0;
				}
			}

			// reportError is true, so each invalid packet is reported inside buildMessage and then
			// skipped here.
			ChatMessage message = buildMessage(packet.getContent().getBody()
					.toStringUtf8(), isIncoming ? MessageDirect.receive
					: MessageDirect.send, packet.getCreateTime(), packet.getServerMsgId(),
					unreceiptCnt,
					unreceiptMtime, options, true);

			if (message == null) {
				continue;
			}
			result.add(message);
			/*
			 * 获取会话，如果没有找到或者创建到会话信息，则此次同步视为无效同步
			 */
			if (conversation == null) {
				// Resolved only once: every later message in the batch gets this same
				// conversation's target info, whatever its own target fields say.
				conversation = findConversation(message);
			}
			if (conversation != null) {
				// A message counts as unread only if it was received, is not of custom type, is
				// newer than the conversation's last message date, and its server id is in
				// unreceiptSids; for example, a received text message created at 200 against a
				// last date of 150, with its id listed, adds 1.
				if (message.getDirect() == MessageDirect.receive) {
					if (ContentType.custom != message.getContentType()
							&& message.getCreateTime() > conversation
									.getLastMsgDate()) {
						if (unreceiptSids.contains(message
								.getServerMessageId())) {
							unreadNotCount++;
						}
					}
				}
				message.setTargetInfo(conversation.getTargetInfo());
			}

			// Keeps the message with the greatest createTime seen so far; on a tie the earlier one
			// stays. Times 5, 3, 7 leave the message at 7; times 5, 5 leave the first one.
			if ((lastMessage != null)
					&& (message.getCreateTime() <= lastMessage
							.getCreateTime())) {
				continue;
			}

			lastMessage = message;
		}

		// 判断无消息则无效
		if (result.isEmpty()) {
			// Either no packets were given or none could be built, so there is nothing to append.
			Logger.warn(STRINGS[11], STRINGS[18]);
			return AsyncResult.forResult(null);
		}

		// Messages were built but no conversation could be found or created; per the note above,
		// the sync counts as invalid.
		if (conversation == null) {
			Logger.warn(STRINGS[11], STRINGS[16]);
			return AsyncResult.forResult(null);
		}
		// 对消息按照创建时间排序
		Collections.sort(result, new Validator.MessageTimeComparator());
		final List<ChatMessage> messages = result;

		// lastMessage and the unread count are computed before sorting, so neither depends on the
		// sorted order.
		return conversation
				.appendMessages(timeStamp, messages, unreceiptSids,
						receiptSids, lastMessage, unreadNotCount).continueWith(
						new Continuation() {
							@Override
							public Object then(AsyncResult result) {
								// Both a null result and Boolean false from appendMessages make
								// the final result null; the sorted list is returned only on true.
								if (result.getResult() == null
										|| !(Boolean) result.getResult()) {
									return null;
								}
								return messages;
							}
						});
	}

	/**
	 * Parses one message JSON and returns a fully filled ChatMessage, or null. Rejects, in this
	 * order: JSON that does not parse (warning only, no report); missing core fields, code 871314;
	 * a version other than 1, code 871313; a group or chatroom target id that is not numeric, code
	 * 871315. Reports are sent only when reportError is true. Missing app keys and target type are
	 * filled with defaults instead of being rejected.
	 */
	public static ChatMessage buildMessage(String body,
			MessageDirect direction, long createTime,
			long serverMessageId, int unreceiptCnt,
			long defaultUnreceiptMtime, MessageSendingOptions sendingOptions,
			boolean reportError) {
		ChatMessage message = JsonParser.fromJson(body,
				ChatMessage.class);

		// A body that JsonParser cannot turn into a message is only logged; unlike the checks
		// below, it is never reported.
		if (message == null) {
			Logger.warn(STRINGS[11], STRINGS[3]);
			return null;
		}

		int version = message.getVersion();
		String targetId = message.getTargetID();
		String fromId = message.getFromID();
		String contentType = message.getContentTypeName();
		JsonElement contentJson = message.getContentJson();

		// Version must be positive, both ids non-empty, and the content type name and content JSON
		// present; one error code covers all five conditions.
		if ((version <= 0) || (StringUtils.isEmpty(targetId))
				|| (StringUtils.isEmpty(fromId)) || contentType == null
				|| contentJson == null) {
			String errorCode = STRINGS[1];
			Logger.error(
					STRINGS[11],
					new StringBuilder()
							.append(STRINGS[9])
							.append(errorCode).append(STRINGS[5])
							.append(version).append(STRINGS[13])
							.append(targetId).append(STRINGS[10])
							.append(fromId).append(STRINGS[8])
							.append(contentType).append(STRINGS[12])
							.append(contentJson).toString());
			if (reportError) {
				ErrorReporter.resetError();
				ErrorReporter.report(871314, errorCode, null);
			}
			return null;
		}

		// Only version 1 is accepted; for example, version 2 passes the check above but is
		// rejected here with its own code.
		if (1 != message.getVersion()) {
			String errorCode = STRINGS[2];
			Logger.error(
					STRINGS[11],
					STRINGS[9] + errorCode
							+ STRINGS[5] + message.getVersion());
			if (reportError) {
				ErrorReporter.resetError();
				ErrorReporter.report(871313, errorCode, null);
			}
			return null;
		}

		// Group and chatroom ids must parse as a long: "12345" passes while "abc" fails.
		// Single-chat ids may be any non-empty string.
		if ((ConversationType.group == message.getTargetType())
				|| (ConversationType.chatroom == message.getTargetType())) {
			try {
				Long.parseLong(targetId);
			} catch (NumberFormatException e) {
				String errorCode = STRINGS[4];
				Logger.error(STRINGS[11],
						STRINGS[7]);
				if (reportError) {
					ErrorReporter.resetError();
					ErrorReporter.report(871315, errorCode, null);
				}
				return null;
			}
		}

		ConversationType targetType = message.getTargetType();
		String targetAppKey = message.getTargetAppKey();
		String fromAppKey = message.getFromAppKey();

		// A missing target type is treated as a single chat, so the app-key defaults below then
		// apply.
		if (targetType == null) {
			Logger.warnVerbose(STRINGS[11], STRINGS[6]);
			targetType = ConversationType.single;
			message.setTargetType(targetType);
		}
		// Only single chats default the target app key, to this application's key; group and
		// chatroom messages keep whatever the JSON gave.
		if ((targetType == ConversationType.single)
				&& (StringUtils.isEmpty(targetAppKey))) {
			message.setTargetAppKey(JCoreInterface.getAppKey());
		}

		// The sender's app key must be filled before the receive branch below, which copies it
		// into the target app key for single chats.
		if (StringUtils.isEmpty(fromAppKey)) {
			Logger.warnVerbose(STRINGS[11], STRINGS[14]);
			message.setFromAppKey(JCoreInterface.getAppKey());
		}

		// Server-side time and id from the packet replace any values in the JSON.
		message.setCreateTime(createTime);
		message.setServerMessageId(Long.valueOf(serverMessageId));
		ContentType type;
		try {
			// An unknown type name does not reject the message: it becomes ContentType.unknown,
			// the raw body is kept in rawJson, and the original name is still stored on the next
			// lines.
			type = ContentType.valueOf(contentType);
		} catch (IllegalArgumentException e) {
			Logger.warn(STRINGS[11],
					STRINGS[0]);
			type = ContentType.unknown;
			message.rawJson = body;
		}
		message.setContentType(type);
		message.setContentTypeName(contentType);

		// The content is parsed with the resolved type, so an unknown name is parsed as unknown
		// content.
		MessageContent content = MessageContent.fromJson(
				contentJson, type);
		message.setContent(content);
		message.setDirect(direction);
		message.setSendingOptions(sendingOptions);

		// Outgoing messages are taken as already delivered and carry the unreceipt count passed in
		// by the caller.
		if (direction == MessageDirect.send) {
			message.setStatus(MessageStatus.send_success);
			message.setUnreceiptCnt(unreceiptCnt);
			// An mtime of 0 means none was supplied, so createTime is used; for example,
			// createTime 1000 with mtime 0 stores 1000.
			message.setUnreceiptMtime(0 == defaultUnreceiptMtime ? createTime
					: defaultUnreceiptMtime);
		} else {
			boolean isSingle = targetType == ConversationType.single;
			// For an incoming single-chat message, the target becomes the sender, so the message
			// is filed under the peer's conversation and not the receiving user's own id.
			if (isSingle) {
				message.setTargetAppKey(message.getFromAppKey());
				message.setTargetID(message.getFromID());
				message.setTargetName(message.getFromName());
			}

			// Content that must be downloaded automatically on receipt is marked receive_fail;
			// every other received message is receive_success.
			if ((message.getContent() != null)
					&& (message.getContent()
							.needAutoDownloadWhenRecv())) {
				message.setStatus(MessageStatus.receive_fail);
			} else {
				message.setStatus(MessageStatus.receive_success);
			}
		}

		return message;
	}

	/**
	 * Gets or creates the conversation from the message's target type, id, app key and name;
	 * returns null when the manager gives none. For single chats the title is set to the message's
	 * sender name, otherwise to the target name.
	 */
	private static AbstractConversation findConversation(
			ChatMessage message) {
		String targetId = message.getTargetID();
		String targetName = message.getTargetName();
		String appKey = message.getTargetAppKey();
		ConversationType targetType = message.getTargetType();
		long createTime = message.getCreateTime();
		AbstractConversation conversation = ConversationManager
				.getInstance().getOrCreateConversationWithExtra(
						targetType, targetId, appKey, targetName,
						createTime);
		if (conversation == null) {
			return null;
		}
		// After buildMessage, a received single-chat message has target name equal to sender name,
		// so both branches give the peer's name in that case.
		if (targetType == ConversationType.single) {
			conversation.setTitle(message.getFromName());
		} else {
			conversation.setTitle(targetName);
		}
		return conversation;
	}

	// 将消息加入所属会话，返回会话中保存的消息
	private static Message attachConversation(ChatMessage message) {
		// Lets callers pass buildMessage's null straight through without a separate check.
		if (message == null) {
			return null;
		}
		AbstractConversation conversation = findConversation(message);
		if (conversation == null) {
			Logger.warn(STRINGS[11], STRINGS[16]);
			return null;
		}
		// The flag passed to addMessage uses the same rule convertMessages uses for unread
		// counting: received, not custom, and newer than the conversation's last message date.
		ChatMessage added = conversation.addMessage(message,
				message.getDirect() == MessageDirect.receive
						&& message.getContentType() != ContentType.custom
						&& message.getCreateTime() > conversation
								.getLastMsgDate());
		// The conversation may return a different instance, or null, so target info is set on what
		// it returned and that is what the caller gets.
		if (added != null) {
			added.setTargetInfo(conversation.getTargetInfo());
		}
		return added;
	}
}
