// Stand-in for Acelera's servers (REST, chat, payment page), written for this project from the app's calls.
package cl.melnevex.acelera.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Stands in for the app's servers: the data they keep, all in memory, shared by the REST (Api)
 * and chat (Chat) stand-ins. Every access happens while holding LOCK.
 */
final class Store {
    static final Object LOCK = new Object();
    static final String NO_DATE = "0000-00-00 00:00:00";

    static class User {
        int id;
        String nombre, apellido, correo, contrasena, ciudad, comuna, region, telefono, rut, pushToken;
        String fechaNacimiento = NO_DATE;
        String imagen = "perfil.png";
        boolean mensajes = true, busquedas = true;
        int cadacuanto = 1;

        String fullName() {
            return nombre + " " + apellido;
        }
    }

    static class Media {
        int idgaleria, orden;
        String archivo, tipo;
    }

    static class Car {
        int idauto, idusuario, plan, ano, kilometraje, precio;
        String tipo, marca, modelo, region, descripcion;
        List<Media> galeria = new ArrayList<>();
    }

    static class Search {
        int idbusqueda, idusuario;
        Map<String, String> filtros;
    }

    static class Room {
        String name, modelo;
        int idauto, owner, a, b;
    }

    static class Message {
        String nick, message, date, room;
        int type, idSender;
        long time;
    }

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, Integer> sessions = new HashMap<>();
    static final Map<Integer, Car> cars = new LinkedHashMap<>();
    /** user id -> (car id -> 1 right / -1 left). */
    static final Map<Integer, Map<Integer, Integer>> votes = new HashMap<>();
    static final Map<Integer, Search> searches = new LinkedHashMap<>();
    static final Map<String, Room> rooms = new LinkedHashMap<>();
    static final List<Message> messages = new ArrayList<>();
    static final List<Map<String, String>> feedback = new ArrayList<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static JsonObject catalogo;
    static JsonObject publicidades;
    private static int nextId = 1;

    static int newId() {
        return nextId++;
    }

    static String newSession(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        return token;
    }

    static User byToken(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    static User byEmail(String correo) {
        for (User u : users.values()) {
            if (u.correo != null && u.correo.equalsIgnoreCase(correo)) return u;
        }
        return null;
    }

    /** Keeps an uploaded file under /galeria/ and answers its name there. */
    static String keepFile(String original, byte[] data) {
        String ext = "";
        int dot = original == null ? -1 : original.lastIndexOf('.');
        if (dot >= 0) ext = original.substring(dot).toLowerCase().replaceAll("[^.a-z0-9]", "");
        String name = "g" + newId() + ext;
        files.put(name, data);
        return name;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static int vote(int user, int car) {
        Integer v = votes.getOrDefault(user, Map.of()).get(car);
        return v == null ? 0 : v;
    }

    static int likes(Car c) {
        int n = 0;
        for (Map<Integer, Integer> v : votes.values()) {
            if (Integer.valueOf(1).equals(v.get(c.idauto))) n++;
        }
        return n;
    }

    private static boolean any(String v) {
        return v == null || v.isEmpty() || v.startsWith("Todas las") || v.startsWith("Todos los")
                || v.equals("De") || v.equals("Hasta");
    }

    /** Tops of the app's price and km scales, shown there with "+": as upper bounds they mean none. */
    private static final long TOP_PRICE = 65000000, TOP_KM = 60000;

    private static long upper(String v, long top) {
        long n = num(v, Long.MAX_VALUE);
        return n >= top ? Long.MAX_VALUE : n;
    }

    /** Whether the user already keeps a search with exactly these criteria. */
    static boolean kept(int user, Map<String, String> f) {
        for (Search s : searches.values()) {
            if (s.idusuario == user && s.filtros.equals(f)) return true;
        }
        return false;
    }

    private static long num(String v, long dflt) {
        String digits = v == null ? "" : v.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? dflt : Long.parseLong(digits);
    }

    /**
     * Cars matching the filters (the search fields of buscar-auto.php), newest first, leaving out
     * the user's own cars and those they already voted on.
     */
    static List<Car> find(int user, Map<String, String> f) {
        List<Car> out = new ArrayList<>();
        for (Car c : cars.values()) {
            if (c.idusuario == user || vote(user, c.idauto) != 0) continue;
            if (!any(f.get("tipo")) && !f.get("tipo").equalsIgnoreCase(c.tipo)) continue;
            if (!any(f.get("marca")) && !f.get("marca").equalsIgnoreCase(c.marca)) continue;
            if (!any(f.get("modelo")) && !f.get("modelo").equalsIgnoreCase(c.modelo)) continue;
            if (!any(f.get("region")) && !f.get("region").equalsIgnoreCase(c.region)) continue;
            if (c.precio < num(f.get("precio0"), 0) || c.precio > upper(f.get("precio1"), TOP_PRICE)) continue;
            if (c.kilometraje < num(f.get("km0"), 0) || c.kilometraje > upper(f.get("km1"), TOP_KM)) continue;
            String desde = f.get("ano0") != null ? f.get("ano0") : f.get("desde");
            String hasta = f.get("ano1") != null ? f.get("ano1") : f.get("hasta");
            if (!any(desde) && c.ano < num(desde, 0)) continue;
            if (!any(hasta) && c.ano > num(hasta, Long.MAX_VALUE)) continue;
            out.add(0, c);
        }
        return out;
    }

    /** Human-readable summary of a kept search, for "Mis búsquedas". */
    static String describe(Map<String, String> f) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"tipo", "marca", "modelo", "region"}) {
            if (!any(f.get(k))) sb.append(sb.length() > 0 ? " " : "").append(f.get(k));
        }
        if (sb.length() == 0) sb.append("Todos los autos");
        String desde = f.get("ano0") != null ? f.get("ano0") : f.get("desde");
        String hasta = f.get("ano1") != null ? f.get("ano1") : f.get("hasta");
        if (!any(desde) || !any(hasta)) {
            sb.append(", años ").append(any(desde) ? "…" : desde).append("-").append(any(hasta) ? "…" : hasta);
        }
        if (f.get("precio0") != null || f.get("precio1") != null) {
            sb.append(", $").append(money(num(f.get("precio0"), 0))).append(" a ")
                    .append(f.get("precio1") == null ? "…" : "$" + money(num(f.get("precio1"), 0))
                            + (upper(f.get("precio1"), TOP_PRICE) == Long.MAX_VALUE ? "+" : ""));
        }
        return sb.toString();
    }

    private static String money(long v) {
        return String.format("%,d", v).replace(',', '.');
    }

    /** Loads the catalogue and ads beside this class and draws the images they and the profiles use. */
    static void load() throws IOException {
        catalogo = read("catalogo.json").getAsJsonObject();
        catalogo.remove("_comentario");
        publicidades = read("publicidades.json").getAsJsonObject();
        files.put("perfil.png", png(new Color(0x9E9E9E), new Color(0xFFFFFF)));
        files.put("publicidad1.png", png(new Color(0x1565C0), new Color(0xFFC107)));
        files.put("publicidad2.png", png(new Color(0x2E7D32), new Color(0xFFFFFF)));
    }

    private static JsonElement read(String name) throws IOException {
        try (InputStreamReader in = new InputStreamReader(Store.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }

    private static byte[] png(Color back, Color front) throws IOException {
        BufferedImage img = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(back);
        g.fillRect(0, 0, 320, 320);
        g.setColor(front);
        g.fillOval(80, 80, 160, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
