// Stand-in for the service container's ServiceContext (the container is not to be had): a request's headers and the service's data folder.
package pridalia.ubsi.container;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.Map;

import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.Util;

public class ServiceContext {

    final File dataDir;
    final Map<String, Object> headers;

    public ServiceContext(File dataDir, Map<String, Object> headers) {
        this.dataDir = dataDir;
        this.headers = headers;
    }

    public Object getHeader(String name) {
        return headers == null ? null : headers.get(name);
    }

    // the data file as the given type, null where there is none
    public <T> T readDataFile(String name, Class<T> cls, Type... typeArgs) throws Exception {
        File file = new File(dataDir, name);
        if (!file.exists()) return null;
        return Util.json2Type(Files.readString(file.toPath()), cls, typeArgs);
    }

    public void saveDataFile(String name, Object data) throws Exception {
        dataDir.mkdirs();
        Files.writeString(new File(dataDir, name).toPath(), Codec.Mapper.writeValueAsString(data));
    }

}
