// Starts the replacement servers of stubs/ on this machine, all on one port: the chat backend
// with the server settings file, the PayPal stand-in, the URL shortener, Flickr and the sales
// tracker. settings() gives the lines that point the app's settings at them.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class Servers {

    public final Backend backend = new Backend();
    public final PayPal payPal = new PayPal();
    public final Shortener shortener = new Shortener();
    public final Flickr flickr = new Flickr();
    public final Tracker tracker = new Tracker();
    HttpServer server;

    public Servers(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            try {
                if (path.startsWith("/AdaptivePayments/"))
                    payPal.handle(ex);
                else if (path.startsWith("/urlshortener/"))
                    shortener.handle(ex);
                else if (path.startsWith("/services/rest") || path.startsWith("/flickr/"))
                    flickr.handle(ex);
                else if (path.equals("/sale") || path.equals("/ads.json"))
                    tracker.handle(ex);
                else if (path.equals("/settings.txt"))
                    Http.reply(ex, 200, "text/plain", settings());
                else
                    backend.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                Http.reply(ex, 500, "text/plain", String.valueOf(e));
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Server settings lines, as the app's settings file holds them
    public String settings() {
        return settings(url());
    }

    public static String settings(String url) {
        return "backendURL: " + url + "\n"
             + "paypalURL: " + url + "\n"
             + "shortenerURL: " + url + "/urlshortener/v1/url\n"
             + "flickrURL: " + url + "/services/rest/\n"
             + "trackerURL: " + url + "\n"
             + "settingsURL: " + url + "/settings.txt\n";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Servers s = new Servers(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement servers at " + s.url() + "; app settings:\n" + s.settings());
    }
}
