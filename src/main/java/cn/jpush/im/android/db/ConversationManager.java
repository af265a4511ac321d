/*
 * Keeps one shared in-memory cache of conversations in front of ConversationStorage, keyed by
 * conversation type, target id and app key. Every update method writes to storage first, then
 * looks the conversation up in the cache and patches that object; a cache miss only logs, so
 * uncached conversations are fixed on their next load. getConversations compares the stored count
 * with the cache size and reloads everything when they differ. Deleting removes the stored row and
 * the cache entry, and lowers the global unread total. countUnreadMessages applies the same
 * no-disturb rule to that total.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ContextHolder;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.common.ErrorReporter;
import cn.jpush.im.android.conversation.AbstractConversation;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.InternalGroupInfo;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.helpers.cache.memory.ObjectCache;
import cn.jpush.im.android.helpers.cache.memory.impl.SimpleObjectCache;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConversationManager
{
   /**
    * Table of log tags, messages and column names read by index across the class, filled once by
    * the static initializer at the end of the file.
    */
   private static final String[] strings;
    private static ConversationManager instance = null;
    /**
     * Holds at most one conversation per key from buildCacheKey; a later put for the same key
     * replaces the earlier object, so callers holding the old object no longer see cache updates.
     */
    private ObjectCache<String, AbstractConversation> cache;

    private ConversationManager()
    {
        super();
        this.cache = new SimpleObjectCache<String,AbstractConversation>();
    }

    /**
     * Lazily creates the single manager under the class lock, so concurrent first calls still
     * share one cache.
     */
    public static synchronized ConversationManager getInstance()
    {
        if (instance == null)
        {
            instance = new ConversationManager();
        }

        return instance;
    }

    /**
     * Rejects null (logs and returns false) so that a failed storage create or load never puts a
     * null value into the cache.
     */
    private boolean cacheConversation(AbstractConversation conversation)
    {
        if (conversation == null)
        {
            Logger.warn(ConversationManager.strings[1], strings[7]);
            return false;
        } 
        else
        {
            String key = buildCacheKey(conversation.getType(), 
                    conversation.getTargetId(), conversation.getTargetAppKey());
            cache.put(key, conversation);
            return true;
        }
    }

    public static int getUnreadCount(ConversationType type, String targetId, String appKey)
    {
        return ConversationStorage.queryUnreadCount(type, targetId, appKey);
    }

    /**
     * Constructs the conversation cache key
     */
    private static String buildCacheKey(ConversationType conversation_type, 
            String conversation_targetId, String conversation_targetAppKey)
    {
        if(conversation_type == ConversationType.single)
        {
            return conversation_targetId + File.separator + conversation_targetAppKey;
        }
        else
        {
            return conversation_targetId;
        }

    }

    /**
     * Returns only what is already cached and never reads storage; a null or empty target id is
     * logged and yields null rather than a key like "null".
     */
    private AbstractConversation findConversation(ConversationType type, String targetid,
            String appkey)
    {
        if (TextUtils.isEmpty(targetid))
        {
            Logger.warn(ConversationManager.strings[1], strings[9]);
            return null;
        } else
        {
            String cacheKey = buildCacheKey(type, targetid, appkey);
            if (!TextUtils.isEmpty(cacheKey))
            {
               return cache.get(cacheKey);
            }
            else
            {
                Logger.warn(ConversationManager.strings[1], strings[9]);
                return null;
            }
        }
    }

    public final AbstractConversation getGroupConversation(long groupId)
    {
        return getOrCreateConversation(ConversationType.group, String.valueOf(groupId), "");
    }

    /**
     * Always goes to storage, which creates the conversation or returns it if present, then puts
     * the result in the cache, replacing any cached object for that key.
     */
    public final AbstractConversation getOrCreateConversation(ConversationType type,
            String targetId, String appKey)
    {
        AbstractConversation conversation = ConversationStorage.createConversation(type, targetId, appKey);
        cacheConversation(conversation);
        return conversation;
    }

    /**
     * Same as getOrCreateConversation but also passes extras and an initial last-message date to
     * storage.
     */
    public final AbstractConversation getOrCreateConversationWithExtra(ConversationType type,
            String targetId, String appKey, String extras, long newConversationLastMsgDate)
    {
        AbstractConversation conversation = ConversationStorage.createConversationWithExtra(type, targetId, appKey,
                extras, newConversationLastMsgDate, false);
        cacheConversation(conversation);
        return conversation;

    }

    public final AbstractConversation getSingleConversation(String targetId, String appKey)
    {
        return getOrCreateConversation(ConversationType.single, targetId, appKey);
    }

    /**
     * Returns the conversations, optionally filtered by type and sorted by
     * last message date.
     */
    public final List<AbstractConversation> getConversations(boolean sort, ConversationType type)
    {
        List<AbstractConversation> conversationList = new ArrayList<AbstractConversation>();
        Collection<AbstractConversation> values = cache.values();
        // Number of conversations in the database
        int count =ConversationStorage.queryConversationCount(null, null);
        Logger.debug(ConversationManager.strings[1], strings[2] + count
                + strings[4] + values.size());
        // If the cache is out of sync with the database, reload from the database
        if (count != values.size())
        {
            // Load all conversations from the database
            ConversationStorage.loadAllConversations(conversationList);
            // Iterate through the list and add them to the cache
            Iterator<AbstractConversation> conversationIterator = conversationList.iterator();
            do
            {
                if (!conversationIterator.hasNext())
                {
                    break;
                }
                cacheConversation(conversationIterator.next());
            } while (true);
        } else
        {
            // The cache is up to date
            conversationList.addAll(values);
        }
        Logger.debug(ConversationManager.strings[1], strings[3] + conversationList.size());
        // Keep only conversations of the requested type
        if (type != null)
        {
            Iterator<AbstractConversation> iterator = conversationList.iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                AbstractConversation conversation = iterator.next();
                if (conversation.getType() != type)
                {
                    iterator.remove();
                }
            } while (true);
        }
        //Sort the remaining conversations, newest first
        if (sort)
        {
            // LastMsgDateComparator orders by last message date descending, so the most recent
            // conversation comes first.
            Collections.sort(conversationList, new LastMsgDateComparator());
        }
        return conversationList;
    }

    /**
     * With createIfNotExists the row is inserted or updated and the call counts as success without
     * checking storage. Otherwise the result is whatever updateConversation reports. The cached
     * count is changed only on success, so memory never shows a value that storage rejected.
     */
    public final boolean updateUnreadCount(ConversationType type,
            String targetId, String appKey, int unReadCnt, boolean createIfNotExists)
    {
        ContentValues cv = new ContentValues();
        cv.put(ConversationManager.strings[8], unReadCnt);
        boolean isUpdateSuccess;
        if (createIfNotExists)
        {
            ConversationStorage.insertOrUpdate(type, targetId, appKey, cv);
            isUpdateSuccess = true;
        } else
        {
            isUpdateSuccess = ConversationStorage.updateConversation(type, targetId, appKey, cv);
        }
        if (isUpdateSuccess)
        {
            AbstractConversation conversation = findConversation(type, targetId, appKey);
            if (conversation != null)
            {
                conversation.setUnreadCount(unReadCnt);
            } else
            {
                Logger.debug(strings[1], strings[6]);
            }
        }
        return isUpdateSuccess;
    }

    /**
     * Always upserts the date and returns true. onLastMsgDateUpdated runs only after
     * setLastMsgDate, so it sees the new value.
     */
    public final boolean updateLastMsgDate(ConversationType type,
            String targetId, String appKey, long ts)
    {
        AbstractConversation conversation;
        ContentValues cv = new ContentValues();
        cv.put(strings[30], ts);
        ConversationStorage.insertOrUpdate(type, targetId, appKey, cv);
        conversation = findConversation(type, targetId, appKey);

        if (conversation != null)
        {
            conversation.setLastMsgDate(ts);
            conversation.onLastMsgDateUpdated();

        } else
        {
            Logger.debug(ConversationManager.strings[1], strings[6]);
        }

        return true;
    }

    /**
     * Storage is updated first, then the cached object. Only text and prompt messages set the
     * latest text, taken from their content; any other content type returns before setLatestText,
     * so the cached text keeps its previous value. A null message clears the latest message, sets
     * the type to text and the text to "". Always returns true.
     */
    public final boolean updateLastMessage(ConversationType type,
            String targetId, String appKey, ChatMessage chatMsg)
    {
        
        ConversationStorage.updateLatestMessage(type, targetId, appKey, chatMsg);
        AbstractConversation conversation;
        conversation = findConversation(type, targetId, appKey);
            
        if (conversation != null)
        {
            String lastMsgDesc ="";
            if (chatMsg != null)
            {
                conversation.setLatestMessage(chatMsg);
                conversation.setLatestType(chatMsg.getContentType());
                conversation.setLatestMsgTime(chatMsg.getCreateTime());
                if (chatMsg.getContentType() == ContentType.text)
                {
                    lastMsgDesc = ((TextContent) chatMsg.getContent()).getText();
                }
                else if (chatMsg.getContentType() == ContentType.prompt)
                {
                    lastMsgDesc = ((PromptContent) chatMsg.getContent()).getPromptText(); 
                }
                else
                    return true;
            }
            else
            {
                conversation.setLatestMessage((Message)null);
                conversation.setLatestType(ContentType.text);
            }
            conversation.setLatestText(lastMsgDesc);
        } else
        {
            Logger.debug(ConversationManager.strings[1], strings[6]);
        }

        return true;
    }

    public final boolean updateDraft(ConversationType type,
            String targetId, String appKey, String draftText)
    {
        boolean isUpdateSuccess = ConversationStorage.updateDraft(type, targetId, appKey, draftText);
        if (isUpdateSuccess)
        {
            AbstractConversation conversation;
            conversation = findConversation(type, targetId, appKey);

            if (conversation != null)
            {
                conversation.setDraft(draftText);
            } else
            {
                Logger.debug(ConversationManager.strings[1], strings[6]);
            }
        }

        return isUpdateSuccess;
    }

    /**
     * Changes only the cached single conversation's UserEntity and writes nothing to storage. A
     * null root returns false. If the conversation is not cached the method still returns true; if
     * it is cached but has no target info it returns false. Each key present in root overwrites
     * one field, and absent keys leave their fields unchanged.
     */
    public final boolean updateTargetInfo(String targetId, String appKey,
            ContentValues root)
    {
        boolean isSingle = true;
        if (root == null)
        {
            Logger.warn(ConversationManager.strings[1], strings[28]);
            return false;
        }
        AbstractConversation conversation;
        conversation = findConversation(ConversationType.single, targetId, appKey);
        if (conversation != null)
        {
            UserEntity userInfo = (UserEntity) conversation.getTargetInfo();
            if (userInfo != null)
            {
                Logger.debug(ConversationManager.strings[1], strings[17] + root.toString());
                if (root.containsKey(strings[16]))
                    userInfo.setUserName(root.getAsString(strings[16]));
                if (root.containsKey(strings[27]))
                    userInfo.setAvatar(root.getAsString(strings[27]));
                if (root.containsKey(strings[29]))
                    userInfo.setAppKey(root.getAsString(strings[29]));
                if (root.containsKey(strings[20]))
                    userInfo.setGender(root.getAsInteger(strings[20]));
                if (root.containsKey(strings[21]))
                    userInfo.setBirthday(root.getAsString(strings[21]));
                if (root.containsKey(strings[26]))
                    userInfo.setNickname(root.getAsString(strings[26]));
                if (root.containsKey(strings[23]))
                    userInfo.setSignature(root.getAsString(strings[23]));
                if (root.containsKey(strings[14]))
                    userInfo.setRegion(root.getAsString(strings[14]));
                if (root.containsKey(strings[13]))
                    userInfo.setStar(root.getAsInteger(strings[13]));
                if (root.containsKey(strings[19]))
                    userInfo.setNotename(root.getAsString(strings[19]));
                if (root.containsKey(strings[18]))
                    userInfo.setNoteText(root.getAsString(strings[18]));
                if (root.containsKey(strings[22]))
                    userInfo.setMTime(root.getAsLong(strings[22]));
                if (root.containsKey(strings[15]))
                {
                    Logger.debug(ConversationManager.strings[1], strings[12] + root.getAsInteger(strings[15]));
                    userInfo.setNoDisturb(root.getAsInteger(strings[15]));
                }
                // Despite its name, isSingle here is the blacklist flag: a stored value of 1 sets
                // blacklist true and any other integer sets it false.
                if (root.containsKey(strings[24]))
                {
                    if (root.getAsInteger(strings[24]) != 1)
                        isSingle = false;
                    userInfo.setBlacklist(isSingle);
                    
                }
                if (root.containsKey(strings[25]))
                    userInfo.setAddress(root.getAsString(strings[25]));
            }
            else
            {
                Logger.debug(ConversationManager.strings[1], strings[6]);
                return false;
            }

        }

        return true;
    }

    public final AbstractConversation getGroupConversationOrNull(long groupId)
    {
        return getConversationOrCreate(ConversationType.group, String.valueOf(groupId), "");
    }

    /**
     * Only looks up and never creates: it returns null when the Validator state check fails,
     * otherwise the cached conversation, or else the stored one, which is then cached. If neither
     * exists the result is null. For single chats an empty app key is replaced by
     * JCoreInterface.getAppKey() first, so the cache key matches conversations stored under the
     * default app key.
     */
    public final AbstractConversation getConversationOrCreate(ConversationType type,
           String targetId, String appKey)
    {
        AbstractConversation conversation;
        if (!Validator.checkState(strings[5], null))
        {
            return null;
        }
        if (ConversationType.single == type && (TextUtils.isEmpty(appKey)))
        {
            appKey = JCoreInterface.getAppKey();
        }
        if ((conversation = findConversation(type, targetId, appKey)) == null)
        {
            conversation = ConversationStorage.queryConversation(type, targetId, appKey);
            if (conversation != null)
            {
                cacheConversation(conversation);
            }
        }
        
        return conversation;
    }

    public final AbstractConversation getSingleConversationOrNull(String targetId, String appKey)
    {
        return getConversationOrCreate(ConversationType.single, targetId, appKey);
    }

    /**
     * Reaches only cached group conversations, and casts each one's target info to
     * InternalGroupInfo; storage is not touched.
     */
    public final void clearGroupNotDisturbFlags()
    {
        for (AbstractConversation abstractConversation : cache.values()) {
            if (ConversationType.group == abstractConversation.getType()) {
                ((InternalGroupInfo)abstractConversation.getTargetInfo()).setNoDisturb(0);
            }
        }
    }

    /**
     * Sets both title and display title in the cache to the same value after the storage write;
     * always returns true.
     */
    public final boolean updateTitle(ConversationType type,
            String targetId, String appKey, String title)
    {
        ConversationStorage.updateTitle(type, targetId, appKey, title);
        AbstractConversation conversation;
        conversation = findConversation(type, targetId, appKey);

        if (conversation != null) {
            conversation.setTitle(title);
            conversation.setDisplayTitle(title);
        } else
        {
            Logger.debug(ConversationManager.strings[1], strings[6]);
        } 
        return true;
    }

    /**
     * Like clearGroupNotDisturbFlags, this resets the unread flag only on group conversations
     * currently in the cache.
     */
    public final void clearGroupUnreadFlags()
    {
        for (AbstractConversation abstractConversation : cache.values()) {
            if (ConversationType.group == abstractConversation.getType()) {
                ((InternalGroupInfo)abstractConversation.getTargetInfo()).setUnreadFlag(0);
            }
        }    
    }

    public final boolean updateExtra(ConversationType type,
            String targetId, String appKey, String extras)
    {
        ConversationStorage.updateExtra(type, targetId, appKey, extras);
        AbstractConversation conversation;
        conversation = findConversation(type, targetId, appKey);
        
        if (conversation != null)
        {
            conversation.setExtra(extras);
        } else
        {
            Logger.debug(ConversationManager.strings[1], strings[6]);
        } 
        return true;
    }

    /**
     * Runs deleteConversation only when the Validator state check passes, and returns false
     * otherwise.
     */
    public final boolean deleteSingleConversation(String targetId,String appKey)
    {
        if(!Validator.checkState(strings[0], null))
            return false;
        else
            return deleteConversation(ConversationType.single, targetId, appKey);
    }
    
    /**
     * Empties only the memory cache; stored conversations stay, and the next getConversations sees
     * a size mismatch and reloads them.
     */
    public final void clearAllConversations()
    {
        cache.clear();
    }
    
    /**
     * Synchronized so two deletes cannot both subtract the same unread count. Conversations that
     * cannot be found, or that fail the state check in getConversationOrCreate, are skipped and
     * the method still returns true. Unread messages of no-disturb conversations are not
     * subtracted, matching countUnreadMessages, which never added them: 4 unread on a normal
     * conversation gives addTotalUnreadCount(-4).
     */
    public final synchronized boolean deleteConversation(ConversationType type,
            String targetId, String appKey)
    {
        AbstractConversation conversation = getConversationOrCreate(type, targetId, appKey);
        if (conversation != null)
        {
            ConversationStorage.deleteConversation(type, targetId, appKey, conversation.getId());

            if (!conversation.isNoDisturb())
            {
                ContextHolder.addTotalUnreadCount(-conversation.getUnReadMsgCnt());
            }
            ErrorReporter.getInstance().onConversationDeleted(targetId, appKey);
            if (TextUtils.isEmpty(targetId))
                Logger.warn(ConversationManager.strings[1], strings[10]);
            else
            {
                String cacheKey = buildCacheKey(type, targetId, appKey);
                cache.remove(cacheKey);
            }
        }

        return true;
    }

    /**
     * Resets the stored count before the cached one and always returns true, even when nothing was
     * cached.
     */
    public final boolean clearUnreadCount(ConversationType type,
            String targetId, String appKey)
    {
        ConversationStorage.resetUnreadCount(type, targetId, appKey);
        AbstractConversation conversation;
        conversation = findConversation(type, targetId, appKey);
        if (conversation != null) {
            conversation.setUnreadCount(0);
        } else
        {
            Logger.debug(ConversationManager.strings[1], strings[11]);
        } 
        return true;
    }

    /**
     * Sums unread counts over every conversation from getConversations, which may reload from
     * storage, skipping no-disturb ones: counts 3, 5 (no-disturb) and 2 set count to 5. The result
     * is written only once the loop ends.
     */
    public static void countUnreadMessages(final AtomicInteger count)
    {
        
        ConversationManager manager = getInstance();
        Iterator<AbstractConversation> iterator = 
                manager.getConversations(false, null).iterator();
        int i=0;
        while (true)
        {
            if (!iterator.hasNext())
            {
                count.set(i);
                break;
            }
            AbstractConversation conversation = iterator.next();
            if (!conversation.isNoDisturb())
            {
                i += conversation.getUnReadMsgCnt();
            }

        }
    }

     /**
      * Raw Comparator used by getConversations; its casts assume every element is an
      * AbstractConversation. Dates 200 and 100 compare as -1, placing 200 first, and equal dates
      * return 0, so Collections.sort keeps their existing order.
      */
     private final class LastMsgDateComparator implements Comparator { 
        
         private LastMsgDateComparator()
         {
             super();
         }
         
        @Override
        public final int compare(final Object lhs, final Object rhs)
        {

            AbstractConversation lhsConversation = (AbstractConversation) lhs;
            AbstractConversation rhsConversation = (AbstractConversation)rhs;
            if (lhsConversation.getLastMsgDate() > rhsConversation.getLastMsgDate()) 
            {
                return -1;
            }
            if (lhsConversation.getLastMsgDate() < rhsConversation.getLastMsgDate()) 
            {
                return 1;
            }
            return 0;
        }
    }
     
    /**
     * Builds all 31 entries of strings: each pass turns the pending text into chars, XORs every
     * char with a key chosen by position modulo 5, interns the result into the current slot, then
     * the state switch moves to the next slot. State 29 fills the last slot and leaves the loop.
     */
    static 
    {
        String[] decoded = new String[31];
        String pending = "";
        int state = -1;
        int slot = 0;
        decoding:
        while (true)
        {
            char[] chars = pending.toCharArray();
            int length = chars.length;
            int pos;
            int decodeNow;
            if (length <= 1)
            {
                pos = 0;
                decodeNow = 1;
            }
            else
            {
                pos = 0;
                decodeNow = 0;
            }
            while (true)
            {
                if (decodeNow != 0)
                {
                    int keyIndex = pos;
                    while (true)
                    {
                        //Decode using XOR
                        char ch = chars[pos];
                        int key;
                        switch (keyIndex % 5)
                        {
                        case 0:
                            key = 33;
                            break;
                        case 1:
                            key = 88;
                            break;
                        case 3:
                            key = 11;
                            break;
                        default:
                            key = 1;
                            break;
                        }
                        chars[pos] = (char) (ch ^ key);
                        keyIndex++;
                        if (length != 0)
                        {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    decodeNow = 0;
                    continue;
                }
                if (length <= pos)
                {
                    //Convert to string
                    String value = new String(chars).intern();
                    switch (state)
                    {
                    case 0:
                        decoded[slot] = value;
                        slot = 2;
                        pending = "";
                        state = 1;
                        break;
                    case 1:
                        decoded[slot] = value;
                        slot = 3;
                        pending = "";
                        state = 2;
                        break;
                    case 2:
                        decoded[slot] = value;
                        slot = 4;
                        pending = "";
                        state = 3;
                        break;
                    case 3:
                        decoded[slot] = value;
                        pending = "";
                        state = 4;
                        slot = 5;
                        break;
                    case 4:
                        decoded[slot] = value;
                        slot = 6;
                        pending = "";
                        state = 5;
                        break;
                    case 5:
                        decoded[slot] = value;
                        slot = 7;
                        pending = "";
                        state = 6;
                        break;
                    case 6:
                        decoded[slot] = value;
                        slot = 8;
                        pending = "";
                        state = 7;
                        break;
                    case 7:
                        decoded[slot] = value;
                        slot = 9;
                        pending = "";
                        state = 8;
                        break;
                    case 8:
                        decoded[slot] = value;
                        slot = 10;
                        pending = "";
                        state = 9;
                        break;
                    case 9:
                        decoded[slot] = value;
                        pending = "";
                        state = 10;
                        slot = 11;
                        break;
                    case 10:
                        decoded[slot] = value;
                        slot = 12;
                        pending = "";
                        state = 11;
                        break;
                    case 11:
                        decoded[slot] = value;
                        slot = 13;
                        pending = "";
                        state = 12;
                        break;
                    case 12:
                        decoded[slot] = value;
                        slot = 14;
                        pending = "";
                        state = 13;
                        break;
                    case 13:
                        decoded[slot] = value;
                        slot = 15;
                        pending = "";
                        state = 14;
                        break;
                    case 14:
                        decoded[slot] = value;
                        slot = 16;
                        pending = "";
                        state = 15;
                        break;
                    case 15:
                        decoded[slot] = value;
                        slot = 17;
                        pending = "";
                        state = 16;
                        break;
                    case 16:
                        decoded[slot] = value;
                        slot = 18;
                        pending = "";
                        state = 17;
                        break;
                    case 17:
                        decoded[slot] = value;
                        pending = "";
                        state = 18;
                        slot = 19;
                        break;
                    case 18:
                        decoded[slot] = value;
                        pending = "";
                        state = 19;
                        slot = 20;
                        break;
                    case 19:
                        decoded[slot] = value;
                        pending = "";
                        slot = 21;
                        state = 20;
                        break;
                    case 20:
                        decoded[slot] = value;
                        pending = "";
                        state = 21;
                        slot = 22;
                        break;
                    case 21:
                        decoded[slot] = value;
                        pending = "";
                        state = 22;
                        slot = 23;
                        break;
                    case 22:
                        decoded[slot] = value;
                        pending = "";
                        state = 23;
                        slot = 24;
                        break;
                    case 23:
                        decoded[slot] = value;
                        pending = "";
                        state = 24;
                        slot = 25;
                        break;
                    case 24:
                        decoded[slot] = value;
                        pending = "";
                        state = 25;
                        slot = 26;
                        break;
                    case 25:
                        decoded[slot] = value;
                        pending = "";
                        state = 26;
                        slot = 27;
                        break;
                    case 26:
                        decoded[slot] = value;
                        pending = "";
                        state = 27;
                        slot = 28;
                        break;
                    case 27:
                        decoded[slot] = value;
                        pending = "";
                        state = 28;
                        slot = 29;
                        break;
                    case 28:
                        decoded[slot] = value;
                        slot = 30;
                        pending = "";
                        state = 29;
                        break;
                    case 29:
                        decoded[slot] = value;
                        break decoding;
                    default:
                        decoded[slot] = value;
                        pending = "";
                        slot = 1;
                        state = 0;
                        break;
                    }
                    break;
                }
                decodeNow = 1;
            }
        }
        strings = decoded;
    }
}
