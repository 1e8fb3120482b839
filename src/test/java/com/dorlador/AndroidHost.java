package com.dorlador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric: starts each service whose intent the app sent and
 * delivers its commands, binds AudioCacheService with its real binder, and serves stubs/audio on
 * this machine's loopback; Robolectric's MediaPlayer and MediaMetadataRetriever learn each served
 * file's duration and tags as a device would read them.
 */
public class AndroidHost
    extends ExternalResource
{
    static final File AUDIO = new File("stubs/audio");

    Application app;

    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    private HttpServer server;

    private int startId;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager is a process-wide singleton: each test starts with a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // So is the registry of audio caches.
        Field caches = AudioCacheService.class.getDeclaredField("cacheMaps");
        caches.setAccessible(true);
        caches.set(null, null);
    }

    @Override
    protected void after() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The running service of that class, created as Android creates it.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Hand AudioCacheService's own binder to whoever binds it.
     */
    AudioCacheService bindCacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class),
            service.onBind(new Intent(app, AudioCacheService.class)));
        return service;
    }

    /**
     * Launch the player screen, bound to AudioCacheService, and wait until it shows its tracks.
     */
    Audioplayer_1601828040_d84afc9292 launch() {
        bindCacheService();
        Audioplayer_1601828040_d84afc9292 activity =
            Robolectric.setupActivity(Audioplayer_1601828040_d84afc9292.class);
        await(() -> (activity.cacheManager != null) && ! activity.tracks.isEmpty()
            && (list(activity).getChildCount() == activity.tracks.size()));
        return activity;
    }

    static RecyclerView list(Audioplayer_1601828040_d84afc9292 activity) {
        return (RecyclerView) ((FrameLayout) activity.findViewById(android.R.id.content))
            .getChildAt(0);
    }

    static List<String> titles(Audioplayer_1601828040_d84afc9292 activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Deliver what is pending: main-thread messages, and each command sent to a service.
     */
    void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records a bind among the started services; AudioCacheService
                // is bound with no action, and started with one.
                if ((intent.getAction() == null) && intent.getComponent().getClassName()
                    .equals(AudioCacheService.class.getName())) {
                    continue;
                }
                Class<? extends Service> serviceClass;
                try {
                    serviceClass = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            }
        } while (! shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Run until the condition holds, as the worker threads get on.
     */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (! condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    /**
     * The local broadcasts of these actions, in the order sent.
     */
    List<Intent> broadcasts(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return received;
    }

    /**
     * Serve stubs/audio on loopback: a file, a 404 for any other name, an HTML page for a .html
     * name, and under /slow/ a file a little at a time. Returns the base URL.
     */
    String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(AUDIO, new File(path).getName());
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith(".html")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, 0);
                    out.write("<html>Not found</html>".getBytes("UTF-8"));
                } else if (! file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] data = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, data.length);
                    boolean slow = path.startsWith("/slow/");
                    for (int i = 0; i < data.length; i += 256) {
                        out.write(data, i, Math.min(256, data.length - i));
                        out.flush();
                        if (slow) {
                            Thread.sleep(100);
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        for (File file : AUDIO.listFiles()) {
            register(file, base + "/" + file.getName(), new File(music, file.getName()).getPath());
        }
        return base;
    }

    /**
     * Tell the media stand-ins the duration and the tags of a WAV file, by its URL and by its
     * path once downloaded.
     */
    private static void register(File file, String url, String path) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath()))
            .order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, String> tags = new LinkedHashMap<>();
        int byteRate = 1;
        int dataSize = 0;
        for (int at = 12; at + 8 <= wav.limit(); ) {
            String id = new String(wav.array(), at, 4, "US-ASCII");
            int size = wav.getInt(at + 4);
            if (id.equals("fmt ")) {
                byteRate = wav.getInt(at + 16);
            } else if (id.equals("data")) {
                dataSize = size;
            } else if (id.equals("LIST")) {
                for (int tag = at + 12; tag < at + 8 + size; ) {
                    String name = new String(wav.array(), tag, 4, "US-ASCII");
                    int length = wav.getInt(tag + 4);
                    String value = new String(wav.array(), tag + 8, length, "UTF-8").trim();
                    if (name.equals("IART")) {
                        tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, value);
                    } else if (name.equals("IPRD")) {
                        tags.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, value);
                    } else if (name.equals("IGNR")) {
                        tags.put(MediaMetadataRetriever.METADATA_KEY_GENRE, value);
                    }
                    tag += 8 + length + (length % 2);
                }
            }
            at += 8 + size + (size % 2);
        }
        int duration = (int) (dataSize * 1000L / byteRate);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
            new ShadowMediaPlayer.MediaInfo(duration, 0));
        for (String source : new String[] {url, path}) {
            for (Map.Entry<Integer, String> tag : tags.entrySet()) {
                ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
            }
        }
    }
}
