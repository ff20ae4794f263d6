/*
 * Defines the MongoDB database name, its three collection names, the index specs created for them,
 * and the annotated model classes whose notes getModels returns; the collection names are also the
 * base names that a data_owner partition extends with a suffix.
 */
package pridalia.service.common.user;

import java.util.List;

import pridalia.ubsi.annotation.USNote;
import pridalia.ubsi.annotation.USNotes;
import pridalia.ubsi.common.Util;

public class DB {

    public static final String DB = "common_user";

    public static final String COL_USER = "user";

    public static final String COL_ROLE = "role";

    public static final String COL_ACL = "acl";

    /**
     * Flat list of pairs, collection name then its index specs, read two elements at a time by
     * createCollectionAndIndex and by the partition copy in ServiceBefore, so entries must stay in
     * name-then-list order; here six elements make three pairs, and the acl collection gets a
     * compound index on targetType and targetId.
     */
    public static Object[] Indexes = {
            COL_USER, Util.toList(
                    Util.toBson("domain", 1),
                    Util.toBson("roles", 1)
            ),
            COL_ROLE, Util.toList(
                    Util.toBson("domain", 1),
                    Util.toBson("node", 1)
            ),
            COL_ACL, Util.toList(
                    Util.toBson("domain", 1),
                    Util.toBson("targetType", 1, "targetId", 1)
            )
    };

    /**
     * Passed to Util.getUSNotes by getModels to build the model description returned to callers;
     * Auth has no collection of its own and appears as the element type of Acl.auths.
     */
    public static Class[] Models = { User.class, Role.class, Auth.class, Acl.class };

    @USNotes("用户数据项，除了预定义字段之外，应用可以自由扩展（扩展字段不能和预定义字段重名）")
    public static class User {

        @USNote("用户ID")
        public String _id;

        @USNote("用户名字")
        public String name;

        @USNote("用户描述")
        public String desc;

        @USNote("用户所属分类（应用自定义）")
        public List<String> types;

        @USNote("用户标签")
        public List<String> tags;

        @USNote("用户所属角色的节点ID")
        public List<String> roles;

        @USNote("用户所属的 \"数据域\" 或 \"应用\"")
        public String domain;

        @USNote("用户状态（应用自定义）")
        public int status;

        @USNote("用户创建时间")
        public long createTime;

        @USNote("用户修改时间")
        public long updateTime;
    }

    @USNotes("角色数据项，除了预定义字段之外，应用可以自由扩展（扩展字段不能和预定义字段重名）")
    public static class Role {

        @USNote("角色ID，格式：\"$domain:$node\"")
        public String _id;

        @USNote("节点ID，格式：\"xx.yy\"，表示角色的层级关系，上级节点包含下级的用户，下级节点继承上级的权限")
        public String node;

        @USNote("角色名字")
        public String name;

        @USNote("角色描述")
        public String desc;

        @USNote("角色标签")
        public List<String> tags;

        @USNote("角色所属的 \"数据域\" 或 \"应用\"")
        public String domain;

        @USNote("角色状态（应用自定义）")
        public int status;

        @USNote("角色创建时间")
        public long createTime;

        @USNote("角色修改时间")
        public long updateTime;
    }

    @USNotes("动作授权")
    public static class Auth {

        @USNote("动作（应用自定义）")
        public List<String> actions;

        @USNote("角色的节点ID")
        public List<String> roles;

        @USNote("权限的值（应用自定义）")
        public int value;
    }

    @USNotes("ACL数据项")
    public static class Acl {

        @USNote("数据项ID，格式：\"$domain:$targetType:$targetId\"")
        public String _id;

        @USNote("目标对象分类（应用自定义）")
        public String targetType;

        @USNote("目标对象ID")
        public String targetId;

        @USNote("权限列表")
        public List<Auth> auths;

        @USNote("数据项所属的 \"数据域\" 或 \"应用\"")
        public String domain;
    }

}
