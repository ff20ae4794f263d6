/*
 * Holds the MongoDB settings that getConfig returns and setConfig parses: each setting has a
 * running value, a _restart value read from the data file, and a preset _comment text.
 */
package pridalia.service.common.user;

import java.util.List;

import pridalia.ubsi.common.MongoUtil;

public class Config {
    public List<MongoUtil.Server> mongo_servers;
    public List<MongoUtil.Server> mongo_servers_restart;
    public String mongo_servers_comment = MongoUtil.ServerComment;
    public List<MongoUtil.Auth> mongo_auth;
    public List<MongoUtil.Auth> mongo_auth_restart;
    public String mongo_auth_comment = MongoUtil.AuthComment;
    public MongoUtil.Option mongo_option;
    public MongoUtil.Option mongo_option_restart;
    public MongoUtil.OptionComment mongo_option_comment = new MongoUtil.OptionComment();
}
