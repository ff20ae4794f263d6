// Stand-in for the service container's MongoUtil (the container library is not to be had): hands on to the MongoDB driver.
package pridalia.ubsi.common;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class MongoUtil {

    public static final String CONFIG_FILE = "mongodb.json";

    public static final String ServerComment = "MongoDB servers, format: [ { \"host\": \"localhost\", \"port\": 27017 }, ... ]";

    public static final String AuthComment = "MongoDB user, format: [ { \"username\": \"...\", \"password\": \"...\" } ], null for none";

    public static class Server {
        public String host;
        public int port;
    }

    public static class Auth {
        public String username;
        public String password;
    }

    public static class Option {
        public int connectTimeout;
        public int connectionsPerHost;
    }

    public static class OptionComment {
        public String connectTimeout = "connect timeout in milliseconds, 0 for the driver's default";
        public String connectionsPerHost = "most connections in the pool of each server, 0 for the driver's default";
    }

    public static class Config {
        public List<Server> servers;
        public List<Auth> auth;
        public Option option;
    }

    // a client for the config's servers (null config: the driver's default server) that also codes classes with public fields
    public static MongoClient getMongoClient(Config config, String db) {
        MongoClientOptions.Builder options = MongoClientOptions.builder().codecRegistry(CodecRegistries.fromRegistries(
                MongoClient.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())));
        if (config == null) return new MongoClient(new ServerAddress(), options.build());
        if (config.option != null) {
            if (config.option.connectTimeout > 0) options.connectTimeout(config.option.connectTimeout);
            if (config.option.connectionsPerHost > 0) options.connectionsPerHost(config.option.connectionsPerHost);
        }
        List<ServerAddress> servers = new ArrayList<>();
        for (Server server : config.servers) {
            servers.add(new ServerAddress(server.host, server.port));
        }
        // the driver takes one credential: the first user's
        if (config.auth != null) for (Auth auth : config.auth) {
            if (auth.username != null) {
                return new MongoClient(servers, MongoCredential.createCredential(auth.username, db, auth.password.toCharArray()), options.build());
            }
        }
        return new MongoClient(servers, options.build());
    }

    // throws on settings the client can't use
    public static void checkConfig(Config config) throws Exception {
        if (config.servers == null || config.servers.isEmpty()) {
            throw new Exception("no mongodb server");
        }
        for (Server server : config.servers) {
            if (Util.checkEmpty(server.host) == null || server.port <= 0 || server.port > 65535) {
                throw new Exception("invalid mongodb server");
            }
        }
        if (config.auth != null) {
            for (Auth auth : config.auth) {
                if (auth.username != null && auth.password == null) {
                    throw new Exception("invalid mongodb user");
                }
            }
        }
    }

    // indexes: [ collection name, list of index keys, ... ]; creates what is missing
    public static void createCollectionAndIndex(MongoDatabase db, Object[] indexes) {
        List<String> names = db.listCollectionNames().into(new ArrayList<>());
        for (int i = 0; i < indexes.length - 1; i += 2) {
            String name = (String) indexes[i];
            if (!names.contains(name)) db.createCollection(name);
            MongoCollection col = db.getCollection(name);
            for (Object index : (List) indexes[i + 1]) {
                col.createIndex((Bson) index);
            }
        }
    }

    // null sort or projection and 0 skip or limit mean none
    public static <T> List<T> query(MongoCollection<T> col, Bson filter, Bson sort, int skip, int limit, Bson projection) {
        FindIterable<T> it = col.find(filter);
        if (sort != null) it = it.sort(sort);
        if (skip > 0) it = it.skip(skip);
        if (limit > 0) it = it.limit(limit);
        if (projection != null) it = it.projection(projection);
        return it.into(new ArrayList<>());
    }

}
