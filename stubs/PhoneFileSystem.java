// Stand-in for the phone's JSR-75 file system, for MicroEmulator only (never in the MIDlet suite).
// Loaded with "--impl PhoneFileSystem" in place of org.microemu.cldc.file.FileSystem: it registers the
// "file" protocol and hands every call on to MicroEmulator's own file connection, except that after
// rename it goes on with the renamed entry, as JSR-75 says; MicroEmulator 2.0.x keeps acting on the old one.
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class PhoneFileSystem extends ConnectorAdapter implements ImplementationInitialization {
    private final FileSystem fileSystem = new FileSystem();
    private ConnectorDelegate files; // MicroEmulator's own "file" connector

    public void registerImplementation(Map parameters) {
        fileSystem.registerImplementation(parameters);
        files = ImplFactory.getCGFImplementation("file:");
        // Taking the protocol over unloads MicroEmulator's connector, which clears the JSR-75 version.
        ImplFactory.registerGCF("file", this);
        MIDletSystemProperties.setProperty(FileSystem.detectionProperty, "1.0");
    }

    public void notifyMIDletStart() {
        fileSystem.notifyMIDletStart();
    }

    public void notifyMIDletDestroyed() {
        fileSystem.notifyMIDletDestroyed();
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {FileConnection.class}, new Entry(name, mode, timeouts));
    }

    private final class Entry implements InvocationHandler {
        private String url;
        private final int mode;
        private final boolean timeouts;
        private FileConnection connection;

        Entry(String url, int mode, boolean timeouts) throws IOException {
            this.url = url;
            this.mode = mode;
            this.timeouts = timeouts;
            connection = (FileConnection) files.open(url, mode, timeouts);
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            try {
                result = method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (method.getName().equals("rename")) {
                connection.close();
                url = url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1) + args[0];
                connection = (FileConnection) files.open(url, mode, timeouts);
            }
            return result;
        }
    }
}
