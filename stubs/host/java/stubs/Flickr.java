// Replacement for Flickr's interesting photos: it holds a few photos of its own, lists them a page
// at a time as flickr.interestingness.getList XML, and serves each image.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class Flickr {

    static final String[][] photos = {
        { "1001", "Blue Hour", "owner1", "Ann Lee", "#1E3A8A" },
        { "1002", "Green Hills", "owner2", "Bo Chen", "#166534" },
        { "1003", "Red Dunes", "owner3", "Cy Diaz", "#9A3412" },
    };
    /**
     * Every page holds two photos here; the per_page argument that Flickr honours is ignored.
     */
    static final int PER_PAGE = 2;

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/flickr/photo/")) {
            String id = path.substring("/flickr/photo/".length()).replace(".jpg", "");
            for (String[] p : photos)
                if (p[0].equals(id)) {
                    Http.reply(ex, 200, "image/jpeg", image(Color.decode(p[4])));
                    return;
                }
            Http.reply(ex, 404, "text/plain", "not found");
            return;
        }

        Map<String, String> q = Http.query(ex);
        // No API key is checked, whereas Flickr rejects a request without a valid one.
        if (!"flickr.interestingness.getList".equals(q.get("method"))) {
            Http.reply(ex, 200, "text/xml", "<rsp stat=\"fail\"><err code=\"112\" msg=\"Method not found\"/></rsp>");
            return;
        }
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        // The photos element lacks the pages, perpage and total attributes that Flickr sends.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\"><photos page=\"" + page + "\">");
        for (int i = (page - 1) * PER_PAGE; i >= 0 && i < photos.length && i < page * PER_PAGE; i++)
            xml.append("<photo id=\"").append(photos[i][0]).append("\" title=\"").append(photos[i][1])
                .append("\" owner=\"").append(photos[i][2]).append("\" ownername=\"").append(photos[i][3])
                .append("\" url_k=\"").append(Http.base(ex)).append("/flickr/photo/").append(photos[i][0]).append(".jpg\"/>");
        xml.append("</photos></rsp>");
        Http.reply(ex, 200, "text/xml", xml.toString());
    }

    static byte[] image(Color c) throws Exception {
        BufferedImage img = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 320, 480);
        g.setColor(c.brighter());
        g.fillOval(60, 140, 200, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
