/*
 * Runs the user service's MongoDB connection lifecycle and its configuration. init reads the data
 * file, opens the client and database and creates the collections and indexes; close releases
 * them. The static database handle is shared with ServiceBefore, which builds partition
 * collections on it, so init must run before any request reaches it. getConfig reports the running
 * settings next to those on disk, and setConfig only writes the file, so changes apply at the next
 * init.
 */
package pridalia.service.common.user;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

@UService(
        name = "pridalia.common.user",
        tips = "UBSI用户管理服务，请求Header的\"data_owner\"属性用来指定不同的数据分区",
        version = "1.0.1",
        release = true
)
public class Service extends ServiceEntry {

    static MongoUtil.Config MongoDBConfig = null;
    static MongoClient MongoDBClient = null;
    static MongoDatabase MongoDBInst = null;

    @USInit
    public static void init(ServiceContext ctx) throws Exception {
        MongoDBConfig = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, DB.DB);
        MongoDBInst = MongoDBClient.getDatabase(DB.DB);
        // Indexes are created on every start, but only for the unpartitioned collections;
        // partition collections are made per data_owner when first seen.
        MongoUtil.createCollectionAndIndex(MongoDBInst, DB.Indexes);
    }

    @USClose
    public static void close(ServiceContext ctx) throws Exception {
        // The null check lets close run after an init that failed before the client was made.
        if (MongoDBClient != null) {
            MongoDBClient.close();
            MongoDBClient = null;
        }
        MongoDBConfig = null;
        MongoDBInst = null;
    }

    @USInfo
    public static Object info(ServiceContext ctx) throws Exception {
        return null;
    }

    @USConfigGet
    public static Config getConfig(ServiceContext ctx) throws Exception {
        // Both halves are optional: with no running config the plain fields stay null, and with no
        // file on disk the _restart fields stay null.
        Config res = new Config();
        if (MongoDBConfig != null) {
            res.mongo_servers = MongoDBConfig.servers;
            res.mongo_auth = MongoDBConfig.auth;
            if (res.mongo_auth != null) {
                // hide passwords of the running configuration
                for (MongoUtil.Auth auth : res.mongo_auth) {
                    if (auth.username != null) {
                        auth.password = "******";
                    }
                }
            }
            res.mongo_option = MongoDBConfig.option;
        }
        // configuration on disk, applied after a restart
        MongoUtil.Config config = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        if (config != null) {
            res.mongo_servers_restart = config.servers;
            res.mongo_auth_restart = config.auth;
            if (res.mongo_auth_restart != null) {
                for (MongoUtil.Auth auth : res.mongo_auth_restart) {
                    if (auth.username != null) {
                        auth.password = "******";
                    }
                }
            }
            res.mongo_option_restart = config.option;
        }
        return res;
    }

    @USConfigSet
    public static void setConfig(ServiceContext ctx, String json) throws Exception {
        Config cfg = Util.json2Type(json, Config.class);
        MongoUtil.Config config = new MongoUtil.Config();
        config.servers = cfg.mongo_servers;
        config.auth = cfg.mongo_auth;
        config.option = cfg.mongo_option;
        // Validation comes before the save so a rejected config throws and leaves the file as it
        // was; the _restart and _comment fields of the input are ignored.
        MongoUtil.checkConfig(config);
        ctx.saveDataFile(MongoUtil.CONFIG_FILE, config);
    }

}
