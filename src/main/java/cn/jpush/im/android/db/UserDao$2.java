package cn.jpush.im.android.db;

import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.db.core.DbSession;
import cn.jpush.im.android.message.Logger;

import java.util.List;

final class UserDao$2 implements DbOperations.Transaction {
    private static final String[] strings;
    final List users;
    final boolean syncCaches;
    final boolean withBlacklist;
    final boolean withNoDisturb;
    final boolean withFriend;

    UserDao$2(List list, boolean z, boolean z2, boolean z3, boolean z4) {
        this.users = list;
        this.syncCaches = z;
        this.withBlacklist = z2;
        this.withNoDisturb = z3;
        this.withFriend = z4;
    }

    @Override
    public final Object execInTransaction(DbSession dbSession) {
        Logger.debug(strings[2], strings[0]);
        for (UserEntity user : (List<UserEntity>) this.users) {
            UserDao.saveUserSync(user, this.syncCaches, this.withBlacklist, this.withNoDisturb, this.withFriend);
        }
        Logger.debug(strings[2], strings[1]);
        return null;
    }

    // XOR-decodes the string table
    static {
        String[] decoded = new String[3];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = "".toCharArray();
            int position = 0;
            do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 87;
                        break;
                    case 1:
                        key = 55;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 50;
                        break;
                    default:
                        key = 99;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
