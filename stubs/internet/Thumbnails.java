/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * i.ytimg.com: generated pictures, coloured by the id. /vi/VIDEO/{default,mqdefault,hqdefault}.jpg,
 * /ch/CHANNEL/NAME-WxH.jpg and /pl/PLAYLIST/NAME-WxH.jpg; song art on
 * lh3.googleusercontent.com/art/VIDEO=wW-hH...; unknown ids answer 404.
 */
final class Thumbnails implements Site {
    private static final Pattern PATH = Pattern.compile("/(vi|ch|pl)/([\\w-]+)/([\\w-]*?)(?:-(\\d+)x(\\d+))?\\.jpg");
    private static final Map<String, int[]> VIDEO_SIZE =
            Map.of("default", new int[] {120, 90}, "mqdefault", new int[] {320, 180}, "hqdefault", new int[] {480, 360});
    static final String ART = "https://lh3.googleusercontent.com/art/";   // song art: ART + ID=wW-hH-...
    private static final Pattern ART_PATH = Pattern.compile("/art/([\\w-]{11})=w(\\d+)-h(\\d+)(?:-[\\w-]*)?");
    private final Map<String, byte[]> made = new ConcurrentHashMap<>();

    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher a = ART_PATH.matcher(path);
        if (host.equals("lh3.googleusercontent.com") && a.matches() && Catalogue.find("streams", a.group(1)) != null) {
            int w = Integer.parseInt(a.group(2)), h = Integer.parseInt(a.group(3));
            Internet.send(ex, 200, "image/jpeg", made.computeIfAbsent(path, p -> draw(a.group(1), w, h)));
            return true;
        }
        if (!host.equals("i.ytimg.com")) return false;
        Matcher m = PATH.matcher(path);
        String kind = m.matches() ? Map.of("vi", "streams", "ch", "artists", "pl", "albums").get(m.group(1)) : null;
        if (kind == null || Catalogue.find(kind, m.group(2)) == null
                || m.group(4) == null && !(kind.equals("streams") && VIDEO_SIZE.containsKey(m.group(3)))) {
            Internet.text(ex, 404, "No such image");
            return true;
        }
        int[] size = m.group(4) == null ? VIDEO_SIZE.get(m.group(3))
                : new int[] {Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))};
        byte[] body = made.computeIfAbsent(path, p -> draw(m.group(2), size[0], size[1]));
        Internet.send(ex, 200, "image/jpeg", body);
        return true;
    }

    static byte[] draw(String id, int w, int h) {
        if (w < 1 || h < 1 || w > 4096 || h > 4096) throw new IllegalArgumentException("bad size " + w + "x" + h);
        // Pictures are drawn here: a gradient whose hue comes from the id's hash, with a pale
        // circle in the middle, so one id always gets the same colours. The real image hosts send
        // the actual thumbnail, channel avatar or album art.
        float hue = Math.floorMod(id.hashCode(), 360) / 360f;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.7f, 0.9f), w, h, Color.getHSBColor(hue + 0.15f, 0.8f, 0.35f)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 90));
        int d = Math.min(w, h) / 2;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpeg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
