/*
 * Exposes user, role and ACL management as service entries over three MongoDB collections, each
 * located through getColName. Users are keyed by an ObjectId hex string or a caller-supplied _id,
 * roles by "domain:node", and ACL items by "domain:targetType:targetId". Roles form a
 * dot-separated node hierarchy: getRoleTree rebuilds it from a node-sorted cursor into nested
 * "children" lists and then prunes it with filterTags. getUserAcl reads a user's roles, expands
 * them with Util.tracePath, finds ACL items whose auths name any of them, and folds those auths
 * into one action map per target. Most queries that take a domain append it as an exact match, so
 * a null domain matches only documents whose domain is null or missing.
 */
package pridalia.service.common.user;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceEntry extends ServiceBefore {

    @USEntry(tips="新增用户", readonly=false, result="用户ID",
            params=@USParam(name="user", tips="用户属性（包含预定义和自定义的扩展属性）"))
    public String addUser(ServiceContext ctx, Map user) throws Exception {
        // domain is mandatory: a null result from checkEmpty means absent or empty, and the insert
        // is refused before anything is written. A non-String domain fails on the cast.
        if (Util.checkEmpty((String)user.get("domain"))==null) {
            throw new Exception("domain is empty");
        }
        // An absent or empty _id gets a fresh ObjectId in hex form, so the value returned below is
        // always the stored string id.
        if (Util.checkEmpty((String)user.get("_id"))==null) {
            user.put("_id",new ObjectId().toHexString());
        }
        // The default and the comparison are Long 0, so a missing timestamp or a Long 0 is
        // replaced with the current time. Any other caller-supplied value, including an Integer 0,
        // is kept as given.
        if (user.getOrDefault("createTime", 0l).equals(0l)) 
            user.put("createTime", System.currentTimeMillis());
        if (user.getOrDefault("updateTime", 0l).equals(0l)) 
            user.put("updateTime", System.currentTimeMillis());
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_USER));
        // The generated _id was written into the caller's map above, which is why the return reads
        // it back from user. A duplicate _id makes insertOne throw, and that exception reaches the
        // caller.
        col.insertOne(new Document(user));
        return (String)user.get("_id");
    }

    @USEntry(tips="删除用户", readonly=false, 
            params=@USParam(name="userIds", tips="用户ID的列表"))
    public void delUsers(ServiceContext ctx, Set<String> userIds) {
        // Matches by _id with $in, so an empty set deletes nothing and unknown ids are ignored.
        Document q=new Document("_id", new Document("$in",userIds));
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_USER));
        col.deleteMany(q);
    }

    @USEntry(tips="修改用户属性（不能修改domain/xxxTime）", readonly=false,
            params={@USParam(name="userId", tips="用户ID"),
                    @USParam(name="props", tips="用户属性（包含预定义和自定义的扩展属性）")})
    public void setUser(ServiceContext ctx, String userId, Map props) {
        // The caller's map is mutated: _id and domain are stripped so $set cannot change them, and
        // updateTime is always refreshed. updateOne does not upsert, so an unknown userId changes
        // nothing.
        props.remove("_id");
        props.remove("domain");
        props.put("updateTime", System.currentTimeMillis());
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_USER));
        col.updateOne(new Document("_id",userId),new Document("$set",props));
    }

    @USEntry(tips="查询指定用户", result="用户列表",
            params=@USParam(name="userIds", tips="用户ID列表"))
    public List<Map> getUser(ServiceContext ctx, Set<String> userIds) {
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_USER));
        // No sort is passed, so the order of the returned users is not set here.
        return MongoUtil.query(col, new Document("_id",new Document("$in",userIds)), null, 0, 0, null);
    }

    @USEntry(tips="查询用户数量", result="满足条件的用户数量",
            params={
                @USParam(name="name", tips="用户名字（以\"/\"开始表示模糊查询），null表示不限"),
                @USParam(name="types", tips="用户类型，null表示不限"),
                @USParam(name="tags", tips="用户标签，null表示不限"),
                @USParam(name="roles", tips="用户角色的节点ID，null表示不限"),
                @USParam(name="domain", tips="用户所属的 \"数据域\" 或 \"应用\""),
                @USParam(name="props", tips="用户属性的自定义查询条件（mongodb语法），null表示不限")
            })
    public long countUser(ServiceContext ctx, String name, Set<String> types, Set<String> tags, Set<String> roles, String domain, Map props) {
        // props is the base filter. The name, types, tags, roles and domain conditions appended
        // below overwrite any same-named keys it contains, because Document.append replaces
        // existing keys.
        Document q= props==null ? new Document():new Document(props);
        if (name!=null) {
            // A leading "/" switches to a substring match. The remainder is quoted, so "/a.b"
            // matches names containing the literal text "a.b", and a bare "/" matches every string
            // name.
            if (name.startsWith("/")) { //模糊查询
                q.append("name",Pattern.compile("^.*"+Pattern.quote(name.substring(1))+".*$"));
            } else q.append("name",name);
        }
        if (types!=null) {
            q.append("types",new Document("$in",types));
        }
        if (tags!=null) {
            q.append("tags",new Document("$in",tags));
        }
        if (roles!=null) {
            // The given role nodes are expanded by Util.tracePath with (false, true) before
            // matching. delRole passes the same flags, while the ACL queries use (true, false).
            q.append("roles",new Document("$in",Util.tracePath(roles,false,true)));
        }
        // Appended even when null, so a null domain restricts the count to users without a domain
        // rather than lifting the filter.
        q.append("domain",domain);
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_USER));
        return col.countDocuments(q);
    }

    @USEntry(tips="查询用户列表", result="格式：[ 总数量(long), 用户列表(List<Map>) ]",
            params={
                @USParam(name="name", tips="用户名字（以\"/\"开始表示模糊查询），null表示不限"),
                @USParam(name="types", tips="用户类型，null表示不限"),
                @USParam(name="tags", tips="用户标签，null表示不限"),
                @USParam(name="roles", tips="用户角色的节点ID，null表示不限"),
                @USParam(name="domain", tips="用户所属的 \"数据域\" 或 \"应用\""),
                @USParam(name="props", tips="用户属性的自定义查询条件（mongodb语法），null表示不限"),
                @USParam(name="sortBy", tips="排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]，null表示按照name的升序排列"),
                @USParam(name="skip", tips="跳过的数量"),
                @USParam(name="limit", tips="返回的数量，0表示不限")
            })
    public Object[] listUser(ServiceContext ctx, String name, Set<String> types, Set<String> tags, Set<String> roles, String domain, Map props,
                    List sortBy, int skip, int limit) {
        // Builds the same filter as countUser, so the first element of the result equals what
        // countUser returns for the same arguments; both copies must change together.
        Document q= props==null ? new Document():new Document(props);
        if (name!=null) {
            if (name.startsWith("/")) { //模糊查询
                q.append("name",Pattern.compile("^.*"+Pattern.quote(name.substring(1))+".*$"));
            } else q.append("name",name);
        }
        if (types!=null) {
            q.append("types",new Document("$in",types));
        }
        if (tags!=null) {
            q.append("tags",new Document("$in",tags));
        }
        if (roles!=null) {
            q.append("roles",new Document("$in",Util.tracePath(roles,false,true)));
        }
        q.append("domain",domain);
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_USER));
        // The total is counted over the whole filter, not the page. A null sortBy falls back to
        // name ascending; otherwise the flat list is turned into sort pairs by Util.toBson, e.g.
        // ["name",1,"createTime",-1].
        return new Object[]{
            col.countDocuments(q),
            MongoUtil.query(col, q, sortBy==null ? new Document("name",1):Util.toBson(sortBy.toArray()), skip, limit, null)
        };
    }

    @USEntry(tips="新增角色", readonly=false, result="角色ID",
            params=@USParam(name="role", tips="角色属性（包含预定义和自定义的扩展属性）"))
    public String addRole(ServiceContext ctx, Map role) throws Exception {
        // node and domain are both required and are validated before the id is built.
        // Util.checkPath must accept the node, and Util.checkString must not report ":" in either
        // value, since the _id joins them with a colon.
        String node=Util.checkEmpty((String)role.get("node"));
        if (node==null) {
            throw new Exception("node is empty");
        }
        String domain=Util.checkEmpty((String)role.get("domain"));
        if (domain==null) {
            throw new Exception("domain is empty");
        }
        if (!Util.checkPath(node) || Util.checkString(node,":") || Util.checkString(domain,":")) {
            throw new Exception("invalid node or domain");
        }
        // Any caller-supplied _id is overwritten; e.g. domain "app" and node "a.b" give "app:a.b".
        // Adding the same node twice in one domain therefore fails on the duplicate _id.
        role.put("_id",domain+":"+node);
        if (role.getOrDefault("createTime", 0l).equals(0l)) 
            role.put("createTime", System.currentTimeMillis());
        if (role.getOrDefault("updateTime", 0l).equals(0l)) 
            role.put("updateTime", System.currentTimeMillis());
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_ROLE));
        col.insertOne(new Document(role));
        return (String)role.get("_id");
    }

    @USEntry(tips="删除角色节点（包含下级节点）", readonly=false,
            params={
                @USParam(name="node", tips="角色节点"),
                @USParam(name="domain", tips="角色所属的 \"数据域\" 或 \"应用\"")
            })
    public void delRole(ServiceContext ctx, String node, String domain) {
        // The domain restricts the delete, so equal node names in other domains are untouched. The
        // single node is expanded by Util.tracePath(false, true), which yields the set of node
        // values to delete.
        Document q=new Document("domain",domain);
        q.append("node",new Document("$in",Util.tracePath(Util.toSet(node),false,true)));
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_ROLE));
        col.deleteMany(q);
    }

    @USEntry(tips="修改角色属性（不能修改node/domain）", readonly=false,
            params={@USParam(name="roleId", tips="角色ID"),
                    @USParam(name="props", tips="角色属性（包含预定义和自定义的扩展属性）")})
    public void setRole(ServiceContext ctx, String roleId, Map props) {
        // node and domain are removed because together they form the _id, and changing them would
        // break the "domain:node" key. The caller's map is modified in place.
        props.remove("_id");
        props.remove("node");
        props.remove("domain");
        props.put("updateTime", System.currentTimeMillis());
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_ROLE));
        col.updateOne(new Document("_id",roleId),new Document("$set",props));
    }

    @USEntry(tips="查询指定角色", result="角色列表",
            params={
                @USParam(name="nodes", tips="角色的节点ID或角色ID(domain为null时)的列表"),
                @USParam(name="domain", tips="角色所属的 \"数据域\" 或 \"应用\", null表示nodes中为角色ID")
            })
    public List<Map> getRoles(ServiceContext ctx, Set<String> nodes, String domain) {
        // With a domain, nodes are node values within that domain. With a null domain, they are
        // full "domain:node" ids matched against _id.
        Document q=domain!=null ?  new Document("domain",domain).append("node",new Document("$in",nodes)) : new Document("_id",new Document("$in",nodes));
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_ROLE));
        return MongoUtil.query(col, q, null, 0, 0, null);
    }
    
    /**
     * Prunes the tree in place. A node stays if its name contains name (plain substring, unlike
     * the "/" prefix in user queries) and its tags share at least one entry with tags. A node that
     * fails stays only if some descendant survives. The loop runs backwards so list.remove(i)
     * never shifts an entry not yet visited. A node that matches keeps its whole subtree
     * unfiltered. Example: with name "adm", "Staff" fails but its child "Admins" matches, so
     * "Staff" stays with only "Admins" under it.
     */
    void filterTags(List<Document> list, Set<String> tags, String name) {
        if (list==null || list.isEmpty()) return;
        for (int i=list.size()-1;i>=0;i--) {
            Document role=list.get(i);
            boolean matchName=true;
            if (name!=null) {
               String rname=role.getString("name");
               if (rname==null || rname.indexOf(name)<0) matchName=false;
            }
            boolean matchTags=true;
            if (tags!=null) {
                matchTags=false;
                List<String> rtags=role.getList("tags", String.class);
                if (rtags!=null) for (String tag : tags) {
                    if (rtags.contains(tag)) {
                        matchTags=true;
                        break;
                    }
                }
            }
            if (!matchName || !matchTags) {
                // getList returns the list stored in the role, which is the ArrayList appended by
                // getRoleTree. The recursive call therefore empties that same list, and the check
                // below sees the pruned result.
                List<Document> children=role.getList("children", Document.class);
                filterTags(children, tags, name);
                if (children==null || children.isEmpty()) { //子节点都不满足才删除
                    list.remove(i);
                }
            }
        }
    }

    @USEntry(tips="查询角色树", result="指定角色节点的下级子节点列表，每个子节点的children表示自己的下级子节点列表",
            params={
                @USParam(name="domain", tips="角色所属的 \"数据域\" 或 \"应用\""),
                @USParam(name="node", tips="起始的角色节点，null或\"\"表示不限"),
                @USParam(name="depth", tips="子节点的深度，0表示不限"),
                @USParam(name="tags", tips="角色的标签，null表示不限"),
                @USParam(name="name", tips="角色的名字(模糊匹配)，null表示不限")
            })
    public List<Map> getRoleTree(ServiceContext ctx, String domain, String node, int depth, Set<String> tags, String name) {
        // headLen skips the start node and its dot, so depth is counted relative to it. For start
        // "a" and role "a.b.c", the substring is "b.c" with one dot, giving dp 1. With no start
        // node, "a.b" also gives dp 1.
        Document q=new Document("domain",domain);
        node=Util.checkEmpty(node);
        int headLen=0;
        if (node!=null) {
            q.append("node",Util.childPath(node));
            headLen=node.length()+1;
        }
        List res=new ArrayList();
        List<Document> path=new ArrayList();
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_ROLE));
        // Sorting by node ascending places each node after its ancestors, since a prefix such as
        // "a" sorts before "a.b". The stack logic below relies on that order.
        try (MongoCursor cur=col.find(q).sort(new Document("node",1)).iterator()){
            while (cur.hasNext()) {
                Document role=(Document)cur.next();
                String cnode=role.getString("node");
                int dp=0;
                for (int c : cnode.substring(headLen).chars().toArray()) {
                    if (c=='.') dp++;
                }
                // Keeps levels 0 to depth-1: depth 1 returns only direct entries, and depth 2 adds
                // one level of children.
                if (depth>0 && dp>=depth) continue;
                // A top-level entry starts a new branch, so the ancestor stack is reset to just
                // this role.
                if (dp==0) {
                    res.add(role);
                    path.clear();
                    path.add(role);
                    continue;
                }
                // path holds the current ancestor chain. Entries are popped until the last one is
                // a real parent, meaning cnode starts with its node plus ".", so "ab" is not
                // placed under "a". If the stack runs empty, the role is attached nowhere and is
                // left out of the result.
                while (!path.isEmpty()) {
                    Document last=path.get(path.size()-1);
                    if (cnode.startsWith(last.getString("node")+".")) {
                        List<Document> children=last.getList("children",Document.class);
                        if (children==null) {
                            children=new ArrayList();
                            last.append("children", children);
                        }
                        children.add(role);
                        path.add(role);
                        break;
                    }
                    path.remove(path.size()-1);
                }
            }
        }
        // Filtering happens after the whole tree is built, so a matching descendant keeps its
        // ancestors in place.
        if (tags!=null || name!=null) {
            filterTags(res, tags, name);
        }
        return res;
    }

    @USEntry(tips="获得所有的用户domain", result="所有的非重复domain")
    public Set<String> listDomain(ServiceContext ctx) throws Exception {
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_USER));
        // Only the user collection is read, so domains that occur only on roles or ACL items are
        // not listed.
        return (Set)col.distinct("domain",String.class).into(new HashSet());
    }

    @USEntry(tips="获得所有标签的列表", result="所有的非重复标签",
            params={@USParam(name="type", tips="标签类别，0:全部，1:用户，2:角色")})
    public Set<String> listTags(ServiceContext ctx, int type) throws Exception {
        Set<String> res=new HashSet();
        // "tags.0" exists matches only documents whose tags array has at least one element. Type 0
        // merges users and roles, and any type other than 0, 1 or 2 returns an empty set.
        Document q=new Document("tags.0",new Document("$exists",true));
        if (type==0 || type==1) {
            MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_USER));
            for (Object tag : col.distinct("tags", q, String.class)) {
                res.add((String)tag);
            }
        }
        if (type==0 || type==2) {
            MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_ROLE));
            for (Object tag : col.distinct("tags", q, String.class)) {
                res.add((String)tag);
            }
        }
        return res;
    }

    @USEntry(tips="获得所有的用户分类", result="所有的非重复标签")
    public Set<String> listTypes(ServiceContext ctx) throws Exception {
        // Same non-empty-array filter as listTags, applied to the types field of users.
        Document q=new Document("types.0",new Document("$exists",true));
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_USER));
        return (Set)col.distinct("types",q,String.class).into(new HashSet());
    }

    @USEntry(tips="新增ACL数据项", readonly=false, result="数据项ID",
            params={
                @USParam(name="targetType", tips="目标对象分类"),
                @USParam(name="targetId", tips="目标对象ID"),
                @USParam(name="auths", tips="权限表"),
                @USParam(name="domain", tips="数据项所属的 \"数据域\" 或 \"应用\"")
            })
    public String addAcl(ServiceContext ctx, String targetType, String targetId, List<Map> auths, String domain) throws Exception {
        // Only the domain is required; an empty targetType or targetId becomes "" in the id, e.g.
        // domain "d", no type and id "x" give "d::x". Because the id is fixed, a second item for
        // the same domain, type and id fails on insert.
        DB.Acl acl=new DB.Acl();
        acl.targetType=Util.checkEmpty(targetType);
        acl.targetId=Util.checkEmpty(targetId);
        acl.auths=Codec.toType(auths, List.class, DB.Auth.class);
        acl.domain=Util.checkEmpty(domain);
        if (acl.domain==null) {
            throw new Exception("domain is empty");
        }
        acl._id=acl.domain+":"+(acl.targetType==null?"":acl.targetType)+":"+(acl.targetId==null?"":acl.targetId);
        MongoCollection<DB.Acl> col=Service.MongoDBInst.getCollection(getColName(DB.COL_ACL), DB.Acl.class);
        col.insertOne(acl);
        return acl._id;
    }

    @USEntry(tips="删除ACL数据项", readonly=false,
            params=@USParam(name="aclIds", tips="ACL数据项ID的列表"))
    public void delAcls(ServiceContext ctx, Set<String> aclIds) {
        Document q=new Document("_id", new Document("$in",aclIds));
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_ACL));
        col.deleteMany(q);
    }

    @USEntry(tips="修改ACL权限表", readonly=false,
            params={@USParam(name="aclId", tips="ACL数据项ID"),
                    @USParam(name="auths", tips="权限表")})
    public void setAcl(ServiceContext ctx, String aclId, List<Map> auths) {
        // Replaces the whole auths array with the maps as given, without the Codec conversion
        // addAcl applies, and sets no timestamp.
        Document update=new Document("auths",auths);
        MongoCollection<DB.Acl> col=Service.MongoDBInst.getCollection(getColName(DB.COL_ACL), DB.Acl.class);
        col.updateOne(new Document("_id",aclId),new Document("$set",update));
    }

    @USEntry(tips="查询权限表，按_id升序排列", result="ACL数据项列表",
            params={
                 @USParam(name="targetTypes", tips="目标对象分类列表，null表示不限"),
                 @USParam(name="targetIds", tips="目标对象ID列表，null表示不限"),
                 @USParam(name="roles", tips="指定角色的节点ID，null表示不限"),
                 @USParam(name="domain", tips="数据项所属的 \"数据域\" 或 \"应用\"")
            })
    public List<Map> listAcl(ServiceContext ctx, Set<String> targetTypes, Set<String> targetIds, Set<String> roles, String domain) {
        // Every condition except domain is optional. The domain is always appended, and results
        // are ordered by _id, which groups them by domain, then type, then id.
        Document q=new Document();
        if (targetTypes!=null) {
            q.append("targetType", new Document("$in",targetTypes));
        }
        if (targetIds!=null) {
            q.append("targetId", new Document("$in",targetIds));
        }
        if (roles!=null) {
            // Role nodes are expanded with Util.tracePath(true, false) and matched against any
            // auth entry's roles list; getUserAcl expands user roles the same way.
            q.append("auths.roles", new Document("$in",Util.tracePath(roles,true,false)));
        }
        q.append("domain",domain);
        MongoCollection col=Service.MongoDBInst.getCollection(getColName(DB.COL_ACL));
        return MongoUtil.query(col, q, new Document("_id",1),0,0,null);
    }

    @USEntry(tips="查询指定用户的权限", result="用户权限，格式：{ \"$targetType:$targetId\": { \"$action\": $value, ... }, ... }",
            params={
                 @USParam(name="userId", tips="用户ID"),
                 @USParam(name="targetTypes", tips="ACL目标对象分类列表，null表示不限"),
                 @USParam(name="targetIds", tips="ACL目标对象ID列表，null表示不限"),
                 @USParam(name="domain", tips="ACL数据项所属的 \"数据域\" 或 \"应用\"")
            })
    public Map getUserAcl(ServiceContext ctx, String userId, Set<String> targetTypes, Set<String> targetIds, String domain) {
        Map res=new HashMap();
        MongoCollection col_user=Service.MongoDBInst.getCollection(getColName(DB.COL_USER));
        Document user=(Document)col_user.find(new Document("_id",userId)).first();
        // An unknown user or a user without roles yields an empty map rather than an error.
        if (user==null) return res;
        Set<String> roles=Codec.toType(user.get("roles"), Set.class, String.class);
        if (roles==null || roles.isEmpty()) return res;
        // The expanded set serves both the database query and the in-memory check below, so both
        // use the same roles.
        roles=Util.tracePath(roles,true,false);
        //构造查询，拿到用户权限相关的ACL数据项
        Document q=new Document("auths.roles", new Document("$in",roles));
        if (targetTypes!=null) {
            q.append("targetType", new Document("$in",targetTypes));
        }
        if (targetIds!=null) {
            q.append("targetId", new Document("$in",targetIds));
        }
        q.append("domain",domain);
        MongoCollection<DB.Acl> col=Service.MongoDBInst.getCollection(getColName(DB.COL_ACL), DB.Acl.class);
        List<DB.Acl> acls=MongoUtil.query(col, q, null,0,0,null);
        //根据拿到的ACL数据项计算用户权限
        for (DB.Acl acl : acls) {
            Map target=new HashMap();
            for (DB.Auth auth : acl.auths) {
                boolean find=false;
                for (String role : auth.roles) {
                    if (roles.contains(role)) {
                        find=true;
                        break;
                    }
                }
                if (!find) continue;
                if (auth.actions==null || auth.actions.isEmpty()) {
                    target.put("",auth.value);
                    continue;
                }
                for (String action : auth.actions) {
                    target.put(action,auth.value);
                }
            }
            // Targets with no matching entry are left out. The key drops the domain, e.g.
            // "doc:42", because the query already fixed the domain.
            if (!target.isEmpty()) {
                String key=(acl.targetType==null?"":acl.targetType)+":"+(acl.targetId==null?"":acl.targetId);
                res.put(key,target);
            }
        }
        return res;
    }

}
