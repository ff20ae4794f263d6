/*
 * Picks a data partition per request from the data_owner header and creates that partition's
 * collections and indexes the first time the owner is seen; getColName maps a base collection name
 * to the partition's name.
 */
package pridalia.service.common.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pridalia.ubsi.annotation.USBefore;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceBefore {

    static final String HEADER_DATA_OWNER = "data_owner";

    /**
     * Owners whose collections already exist, shared by all instances and guarded by synchronizing
     * on the list itself.
     */
    static List<String> DataOwners = new ArrayList<>();

    String DataOwner = null;

    // collection name of the current data partition
    String getColName(String colName) {
        if (DataOwner == null) return colName;
        // For example "user" with owner "a1" becomes "user_a1".
        return colName + "_" + DataOwner;
    }

    @USBefore
    public void before(ServiceContext ctx) throws Exception {
        DataOwner = (String) ctx.getHeader(HEADER_DATA_OWNER);
        if (DataOwner == null) return;

        DataOwner = DataOwner.trim();
        if (DataOwner.isEmpty()) {
            DataOwner = null;
            return;
        }

        synchronized (DataOwners) {
            if (DataOwners.contains(DataOwner)) return;

            // create the partition's collections and indexes on first use
            Object[] indexes = new Object[DB.Indexes.length];
            // Copies DB.Indexes pair by pair, renaming each collection and reusing its index list;
            // the owner is recorded only after creation succeeds, so a failed attempt is retried
            // on the next request.
            for (int i = 0; i < indexes.length - 1; i += 2) {
                indexes[i] = getColName((String) DB.Indexes[i]);
                indexes[i + 1] = DB.Indexes[i + 1];
            }

            MongoUtil.createCollectionAndIndex(Service.MongoDBInst, indexes);
            DataOwners.add(DataOwner);
        }
    }

    @USEntry(
            tips = "获得数据模型",
            result = "数据模型定义，格式：{ \"模型1\": { \"字段1\": \"描述\", ... }, ... }"
    )
    public Map<String, Map<String, String>> getModels(ServiceContext ctx) {
        return Util.getUSNotes(DB.Models);
    }

}
