/*
 * Runs the user service end to end against an in-memory MongoDB server. start binds that server to
 * a free local port and writes a MongoUtil.CONFIG_FILE naming the port into the shared temp data
 * folder, and only then calls Service.init. stop closes the service before shutting the server
 * down. Before each test, clear empties every collection of the shared Service.MongoDBInst, so
 * every test starts with no documents. Tests build data with addUsers, addRoles and addAcls, call
 * entries through call with null as each first argument, and compare results by their _id values
 * through ids.
 */
package pridalia.service.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.InMemoryMongoServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

// calls the service as the container does: init, a new Service per request with before() first, close
class ServiceTest {

    static InMemoryMongoServer server;
    /**
     * As a static field, one folder serves the whole class, and start must write the config into
     * it before init runs.
     */
    @TempDir
    static File dataDir;

    @BeforeAll
    static void start() throws Exception {
        server = new InMemoryMongoServer();
        // bind() picks a free port, so the port is only known at this point and has to be copied
        // into the config file below.
        int port = server.bind().getPort();
        // The JSON follows MongoUtil.Config (a servers list); job 2 expects the running settings
        // to carry exactly this port.
        Files.writeString(new File(dataDir, MongoUtil.CONFIG_FILE).toPath(),
                "{\"servers\":[{\"host\":\"localhost\",\"port\":" + port + "}]}");
        // Null headers mean no data_owner, which job 24 shows selects the collections shared by
        // requests without an owner.
        Service.init(new ServiceContext(dataDir, null));
    }

    @AfterAll
    static void stop() throws Exception {
        // The service is closed first, so its connection ends while the server is still up.
        Service.close(new ServiceContext(dataDir, null));
        server.shutdownNow();
    }

    @BeforeEach
    void clear() {
        // deleteMany with an empty filter removes the documents but keeps each collection.
        for (String name : Service.MongoDBInst.listCollectionNames()) {
            Service.MongoDBInst.getCollection(name).deleteMany(new Document());
        }
    }

    /**
     * A non-null owner is passed as the data_owner header, which job 24 shows confines the request
     * to that owner's collections. A new instance per call means instance state set by one
     * before() never reaches another call.
     */
    static Service call(String owner) throws Exception {
        Service service = new Service();
        service.before(new ServiceContext(dataDir, owner == null ? null : Map.of("data_owner", owner)));
        return service;
    }

    static Service call() throws Exception {
        return call(null);
    }

    /**
     * Pairs go in order into a Document, which is also a Map; with an odd count the last key is
     * dropped.
     */
    static Map doc(Object... kvs) {
        return Util.toBson(kvs);
    }

    /**
     * Order is kept, so tests comparing with a List also check the order of the results.
     */
    static List<String> ids(List<? extends Map> items) {
        List<String> res = new ArrayList<>();
        for (Map item : items) res.add((String) item.get("_id"));
        return res;
    }

    /**
     * Four users in domain app and one in web, on role nodes a, a.b, a.b.c and a.bc. a.bc shares
     * the text prefix "a.b" but is not below a.b. Only u1 and u2 carry tags and types, and only u3
     * has status 1.
     */
    static void addUsers() throws Exception {
        call().addUser(null, doc("_id", "u1", "name", "Tom Lee", "domain", "app", "roles", List.of("a"), "tags", List.of("x"), "types", List.of("staff")));
        call().addUser(null, doc("_id", "u2", "name", "Tom", "domain", "app", "roles", List.of("a.b"), "tags", List.of("y"), "types", List.of("guest")));
        call().addUser(null, doc("_id", "u3", "name", "Ann", "domain", "app", "roles", List.of("a.b.c"), "status", 1));
        call().addUser(null, doc("_id", "u4", "name", "Bob", "domain", "app", "roles", List.of("a.bc")));
        call().addUser(null, doc("_id", "u5", "name", "Tom", "domain", "web", "roles", List.of("a.b")));
    }

    /**
     * Each role is tagged "t" plus its node, e.g. "ta.b.c". Later tests expect its id to be "app:"
     * plus the node.
     */
    static void addRoles(String owner) throws Exception {
        for (String node : List.of("a", "a.b", "a.b.c", "a.bc", "z")) {
            call(owner).addRole(null, doc("node", node, "domain", "app", "name", "role " + node, "tags", List.of("t" + node)));
        }
    }

    /**
     * d1 holds three auths, the second with no actions. d2 is granted only to a.b.c, and f1, of
     * another target type, only to z.
     */
    static void addAcls() throws Exception {
        call().addAcl(null, "doc", "d1", List.of(doc("actions", List.of("read", "write"), "roles", List.of("a"), "value", 1),
                doc("roles", List.of("a.b"), "value", 7), doc("actions", List.of("admin"), "roles", List.of("a.b.c"), "value", 9)), "app");
        call().addAcl(null, "doc", "d2", List.of(doc("actions", List.of("read"), "roles", List.of("a.b.c"), "value", 2)), "app");
        call().addAcl(null, "file", "f1", List.of(doc("actions", List.of("read"), "roles", List.of("z"), "value", 3)), "app");
    }

    // job 1
    @Test
    void startCreatesCollectionsAndIndexesAndCloseEnds() throws Exception {
        // The test closes and re-inits the shared service; without re-init, clear and every later
        // test would find Service.MongoDBInst null.
        ServiceContext ctx = new ServiceContext(dataDir, null);
        Service.close(ctx);
        assertNull(Service.MongoDBInst);
        Service.init(ctx);
        List<Object> keys = new ArrayList<>();
        for (Document index : Service.MongoDBInst.getCollection("acl").listIndexes()) keys.add(index.get("key"));
        assertTrue(keys.contains(new Document("targetType", 1).append("targetId", 1)));
        assertTrue(Service.MongoDBInst.listCollectionNames().into(new ArrayList<>()).containsAll(List.of("user", "role", "acl")));
    }

    // job 2
    @Test
    void getConfigShowsRunningAndSavedSettingsWithoutPasswords(@TempDir File dir) throws Exception {
        ServiceContext ctx = new ServiceContext(dir, null);
        // The settings are saved into a separate folder, so the service's running connection is
        // left alone.
        Service.setConfig(ctx, "{\"mongo_servers\":[{\"host\":\"db\",\"port\":27018}],\"mongo_auth\":[{\"username\":\"me\",\"password\":\"secret\"}]}");
        Config config = Service.getConfig(ctx);
        // The running settings still name the in-memory server's port, not 27018, so setConfig
        // does not reconnect.
        assertEquals(server.getLocalAddress().getPort(), config.mongo_servers.get(0).port);
        // Saved settings appear under the _restart fields.
        assertEquals("db", config.mongo_servers_restart.get(0).host);
        // The saved password is shown masked, not as "secret".
        assertEquals("******", config.mongo_auth_restart.get(0).password);
    }

    // job 3
    @Test
    void setConfigSavesUsableSettingsOnly(@TempDir File dir) throws Exception {
        ServiceContext ctx = new ServiceContext(dir, null);
        // An empty server list is rejected.
        assertThrows(Exception.class, () -> Service.setConfig(ctx, "{\"mongo_servers\":[]}"));
        // An empty folder proves that a rejected config writes no file.
        assertEquals(0, dir.list().length);
        Service.setConfig(ctx, "{\"mongo_servers\":[{\"host\":\"db\",\"port\":27018}],\"mongo_option\":{\"connectTimeout\":500}}");
        // The file reads back as MongoUtil.Config, with mongo_servers saved as servers and
        // mongo_option as option.
        MongoUtil.Config saved = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        assertEquals(27018, saved.servers.get(0).port);
        assertEquals(500, saved.option.connectTimeout);
    }

    // job 4
    @Test
    void getModelsDescribesEachModel() throws Exception {
        Map<String, Map<String, String>> models = call().getModels(null);
        // Key order is asserted, so models come back in this order and the Acl fields in
        // declaration order.
        assertEquals(List.of("User", "Role", "Auth", "Acl"), new ArrayList<>(models.keySet()));
        assertEquals(List.of("_id", "targetType", "targetId", "auths", "domain"), new ArrayList<>(models.get("Acl").keySet()));
        assertEquals("用户ID", models.get("User").get("_id"));
    }

    // job 5
    @Test
    void addUserNeedsDomainAndSetsIdAndTimes() throws Exception {
        // A domain of only spaces counts as missing.
        assertThrows(Exception.class, () -> call().addUser(null, doc("name", "x", "domain", " ")));
        // An empty _id is replaced by a generated 24-character hex id, which the call returns.
        String id = call().addUser(null, doc("name", "x", "domain", "app", "_id", ""));
        assertTrue(id.matches("[0-9a-f]{24}"));
        Map user = call().getUser(null, Set.of(id)).get(0);
        assertTrue((Long) user.get("createTime") > 0 && (Long) user.get("updateTime") > 0);
        // A given _id is kept and returned as is.
        assertEquals("u9", call().addUser(null, doc("_id", "u9", "domain", "app")));
    }

    // job 6
    @Test
    void setUserKeepsIdAndDomain() throws Exception {
        addUsers();
        // _id and domain in the update are ignored, while name and desc are changed.
        call().setUser(null, "u1", doc("_id", "other", "domain", "web", "name", "Tim", "desc", "new"));
        Map user = call().getUser(null, Set.of("u1")).get(0);
        assertEquals(List.of("u1", "app", "Tim", "new"), List.of(user.get("_id"), user.get("domain"), user.get("name"), user.get("desc")));
        // >= allows both times to fall in the same millisecond.
        assertTrue((Long) user.get("updateTime") >= (Long) user.get("createTime"));
    }

    // jobs 7 and 8
    @Test
    void getAndDeleteUsersById() throws Exception {
        addUsers();
        // Ids not found are skipped without error; Set.copyOf leaves the order unchecked.
        assertEquals(Set.of("u1", "u3"), Set.copyOf(ids(call().getUser(null, Set.of("u1", "u3", "none")))));
        call().delUsers(null, Set.of("u1", "u3"));
        assertEquals(List.of("u2"), ids(call().getUser(null, Set.of("u1", "u2", "u3"))));
    }

    // job 9: a role node takes the users of the nodes below it, not above it nor beside it
    @Test
    void countUserFilters() throws Exception {
        addUsers();
        Service s = call();
        // 4 counts u1 to u4; u5 is in domain web.
        assertEquals(4, s.countUser(null, null, null, null, null, "app", null));
        // a.b counts 2: u2 (a.b) and u3 (a.b.c), but not u1 (a) or u4 (a.bc).
        assertEquals(2, s.countUser(null, null, null, null, Set.of("a.b"), "app", null));
        // Plain "Tom" matches only the exact name, so u2 counts and "Tom Lee" (u1) does not.
        assertEquals(1, s.countUser(null, "Tom", null, null, null, "app", null));
        // With a leading "/" the text is a pattern: "o" is found in Tom Lee, Tom and Bob (3), not
        // in Ann.
        assertEquals(3, s.countUser(null, "/o", null, null, null, "app", null));
        // staff belongs only to u1 and tag y only to u2, so 0 shows that the filters must all hold
        // together.
        assertEquals(0, s.countUser(null, null, Set.of("staff"), Set.of("y"), null, "app", null));
        // The last argument adds fields to match; status 1 leaves only u3.
        assertEquals(1, s.countUser(null, null, null, null, null, "app", doc("status", 1)));
    }

    // job 10
    @Test
    void listUserSortsAndPages() throws Exception {
        addUsers();
        // res[0] is the Long total before paging. The page fits an ascending sort by name: Ann
        // (u3), Bob (u4), Tom (u2), Tom Lee (u1); skip 1 and take 2 gives u4, u2.
        Object[] res = call().listUser(null, null, null, null, null, "app", null, null, 1, 2);
        assertEquals(4L, res[0]);
        assertEquals(List.of("u4", "u2"), ids((List<Map>) res[1]));
        // All four app users sit at or below a, and "/Tom" keeps u1 and u2. Descending name puts
        // "Tom Lee" before "Tom", and 0, 0 means no paging.
        res = call().listUser(null, "/Tom", null, null, Set.of("a"), "app", null, List.of("name", -1), 0, 0);
        assertEquals(List.of("u1", "u2"), ids((List<Map>) res[1]));
    }

    // job 11
    @Test
    void addRoleChecksNodeAndDomain() throws Exception {
        // A role's id is domain, ":", node.
        assertEquals("app:a.b", call().addRole(null, doc("node", "a.b", "domain", "app")));
        // Rejected in turn: no node, empty domain, an empty path part, a trailing dot, and ":" in
        // the node or the domain, since ":" splits the id.
        for (Map role : List.of(doc("domain", "app"), doc("node", "a", "domain", ""), doc("node", "a..b", "domain", "app"),
                doc("node", "a.", "domain", "app"), doc("node", "a:b", "domain", "app"), doc("node", "a", "domain", "x:y"))) {
            assertThrows(Exception.class, () -> call().addRole(null, role));
        }
        // Only app:a.b exists, since every role in the loop was refused.
        assertEquals(1, call().getRoles(null, Set.of("app:a.b", "app:a"), null).size());
    }

    // job 12
    @Test
    void setRoleKeepsIdNodeAndDomain() throws Exception {
        addRoles(null);
        // _id, node and domain in the update are ignored; only name changes.
        call().setRole(null, "app:a.b", doc("_id", "x", "node", "q", "domain", "web", "name", "sales"));
        Map role = call().getRoles(null, Set.of("app:a.b"), null).get(0);
        assertEquals(List.of("a.b", "app", "sales"), List.of(role.get("node"), role.get("domain"), role.get("name")));
    }

    // job 13
    @Test
    void delRoleTakesTheNodesBelow() throws Exception {
        addRoles(null);
        // Deleting by node and domain also removes a.b.c below it, but keeps a.bc.
        call().delRole(null, "a.b", "app");
        // With a domain given, getRoles takes bare nodes rather than ids.
        assertEquals(Set.of("app:a", "app:a.bc", "app:z"), Set.copyOf(ids(call().getRoles(null, Set.of("a", "a.b", "a.b.c", "a.bc", "z"), "app"))));
    }

    // job 14
    @Test
    void getRolesByNodesInDomainOrById() throws Exception {
        addRoles(null);
        call().addRole(null, doc("node", "a", "domain", "web"));
        // Lookup by node stays within the given domain, so web:a is left out.
        assertEquals(Set.of("app:a", "app:z"), Set.copyOf(ids(call().getRoles(null, Set.of("a", "z"), "app"))));
        // With a null domain the entries are ids, so the bare "a" matches nothing.
        assertEquals(List.of("web:a"), ids(call().getRoles(null, Set.of("web:a", "a"), null)));
    }

    // job 15
    @Test
    void getRoleTreeNestsFiltersAndLimitsDepth() throws Exception {
        addRoles(null);
        // Arguments: domain, root node, depth (0 gives all levels here), tags, search text.
        // Top-level nodes come back with their children nested below them.
        List<Map> tree = call().getRoleTree(null, "app", null, 0, null, null);
        assertEquals(List.of("app:a", "app:z"), ids(tree));
        List<Map> children = (List<Map>) tree.get(0).get("children");
        assertEquals(List.of("app:a.b", "app:a.bc"), ids(children));
        assertEquals(List.of("app:a.b.c"), ids((List<Map>) children.get(0).get("children")));

        // From root a at depth 1, only a's direct children are returned, with no children key.
        tree = call().getRoleTree(null, "app", "a", 1, null, null);
        assertEquals(List.of("app:a.b", "app:a.bc"), ids(tree));
        assertNull(tree.get(0).get("children"));

        // a parent stays for a matching child; others go
        tree = call().getRoleTree(null, "app", null, 0, Set.of("ta.b.c"), null);
        // Only a.b.c has tag ta.b.c, yet its parents a and a.b stay so the path down to it
        // remains; z is dropped.
        assertEquals(List.of("app:a"), ids(tree));
        assertEquals(List.of("app:a.b"), ids((List<Map>) tree.get(0).get("children")));
        // The text "e z" occurs only inside the name "role z".
        assertEquals(List.of("app:z"), ids(call().getRoleTree(null, "app", null, 0, null, "e z")));
    }

    // jobs 16, 17 and 18
    @Test
    void listDistinctDomainsTagsAndTypes() throws Exception {
        addUsers();
        call().addRole(null, doc("node", "a", "domain", "app", "tags", List.of("r", "x")));
        // Domains come from users (app, web); the role adds app again, and the set holds it once.
        assertEquals(Set.of("app", "web"), call().listDomain(null));
        // 1 takes user tags, 2 role tags, 0 both.
        assertEquals(Set.of("x", "y"), call().listTags(null, 1));
        assertEquals(Set.of("r", "x"), call().listTags(null, 2));
        assertEquals(Set.of("r", "x", "y"), call().listTags(null, 0));
        // Types come from users only.
        assertEquals(Set.of("staff", "guest"), call().listTypes(null));
    }

    // job 19
    @Test
    void addAclStoresAuths() throws Exception {
        // An empty auth list is rejected.
        assertThrows(Exception.class, () -> call().addAcl(null, "doc", "d1", List.of(), null));
        // A null target type leaves the middle of the id empty: "app::d1".
        assertEquals("app::d1", call().addAcl(null, null, "d1", List.of(doc("actions", List.of("read"), "roles", List.of("a"), "value", 5)), "app"));
        Document acl = Service.MongoDBInst.getCollection("acl").find().first();
        // The auth is stored as given, as an embedded document in auths.
        assertEquals(new Document("actions", List.of("read")).append("roles", List.of("a")).append("value", 5), acl.getList("auths", Document.class).get(0));
        assertEquals("d1", acl.get("targetId"));
    }

    // jobs 20 and 21
    @Test
    void setAndDeleteAcls() throws Exception {
        addAcls();
        // setAcl replaces the whole auths list of the acl with that id.
        call().setAcl(null, "app:doc:d2", List.of(doc("actions", List.of("edit"), "roles", List.of("z"), "value", 4)));
        call().delAcls(null, Set.of("app:doc:d1"));
        List<Map> acls = call().listAcl(null, null, null, null, "app");
        assertEquals(List.of("app:doc:d2", "app:file:f1"), ids(acls));
        assertEquals(List.of(doc("actions", List.of("edit"), "roles", List.of("z"), "value", 4)), acls.get(0).get("auths"));
    }

    // job 22: a role takes the items granted to the nodes above it, not below it
    @Test
    void listAclFilters() throws Exception {
        addAcls();
        // a.b takes d1 through its grants to a and a.b, but not d2, which is granted only below
        // it, to a.b.c.
        assertEquals(List.of("app:doc:d1"), ids(call().listAcl(null, null, null, Set.of("a.b"), "app")));
        // a.bc takes d1 only through its parent a.
        assertEquals(List.of("app:doc:d1"), ids(call().listAcl(null, null, null, Set.of("a.bc"), "app")));
        assertEquals(List.of("app:doc:d1", "app:doc:d2"), ids(call().listAcl(null, Set.of("doc"), null, null, "app")));
        assertEquals(List.of("app:file:f1"), ids(call().listAcl(null, null, Set.of("f1"), null, "app")));
        // Another domain sees none of the app acls.
        assertEquals(List.of(), call().listAcl(null, null, null, null, "web"));
    }

    // job 23
    @Test
    void getUserAclFromRolesAndParents() throws Exception {
        addUsers();
        addAcls();
        // u2 (a.b) takes d1's first auth (read 1, write 1, from a) and its second (value 7, under
        // the "" key because it has no actions). The third auth and d2 go only to a.b.c, below
        // a.b, so neither applies.
        assertEquals(Map.of("doc:d1", Map.of("read", 1, "write", 1, "", 7)), call().getUserAcl(null, "u2", null, null, "app"));
        // u3 (a.b.c) would also match d1, but the target id filter keeps only d2.
        assertEquals(Map.of("doc:d2", Map.of("read", 2)), call().getUserAcl(null, "u3", null, Set.of("d2"), "app"));
        // An unknown user gets an empty map rather than an error.
        assertEquals(Map.of(), call().getUserAcl(null, "none", null, null, "app"));
    }

    // job 24
    @Test
    void dataOwnersKeepToTheirOwnCollections() throws Exception {
        addRoles("acme");
        call("acme").addUser(null, doc("_id", "u1", "domain", "app"));
        call("acme").addAcl(null, "doc", "d1", List.of(doc("roles", List.of("a"), "value", 1)), "app");
        call().addUser(null, doc("_id", "u0", "domain", "app"));
        // acme's roles are visible only to acme.
        assertEquals(List.of("app:a", "app:z"), ids(call("acme").getRoleTree(null, "app", null, 0, null, null)));
        // Requests without an owner see none of acme's roles.
        assertEquals(List.of(), call().getRoleTree(null, "app", null, 0, null, null));
        assertEquals(List.of(), call("other").getRoleTree(null, "app", null, 0, null, null));
        // Users are split the same way by owner.
        assertEquals(List.of("u1"), ids(call("acme").getUser(null, Set.of("u0", "u1"))));
        assertEquals(List.of("u0"), ids(call().getUser(null, Set.of("u0", "u1"))));
        assertEquals(0, call("other").countUser(null, null, null, null, null, "app", null));
        assertEquals(1, call("acme").listAcl(null, null, null, null, "app").size());
        assertEquals(0, call().listAcl(null, null, null, null, "app").size());
        // Owner "other" has a role collection named role_other with three indexes, one of them
        // MongoDB's default _id index.
        assertEquals(3, Service.MongoDBInst.getCollection("role_other").listIndexes().into(new ArrayList<>()).size());
    }

}
