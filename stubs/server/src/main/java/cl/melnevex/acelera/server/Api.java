// Stand-in for Acelera's servers (REST, chat, payment page), written for this project from the app's calls.
package cl.melnevex.acelera.server;

import cl.melnevex.acelera.server.Store.Car;
import cl.melnevex.acelera.server.Store.Media;
import cl.melnevex.acelera.server.Store.Search;
import cl.melnevex.acelera.server.Store.User;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's REST server: every /x.php script that helpers/APIService calls, the
 * pagar.php payment page and the files under /galeria/.
 */
final class Api implements HttpHandler {
    private static final Gson GSON = new Gson();

    /** One request: its form or multipart fields, uploaded files, session token and base URL. */
    private static class Req {
        final Map<String, List<String>> fields = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String token, base;

        String get(String name) {
            List<String> v = fields.get(name);
            return v == null ? null : v.get(0);
        }

        int num(String name) {
            String v = get(name);
            String digits = v == null ? "" : v.replaceAll("[^0-9-]", "");
            return digits.isEmpty() || digits.equals("-") ? 0 : Integer.parseInt(digits);
        }

        List<String> all(String name) {
            return fields.getOrDefault(name, List.of());
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/galeria/")) {
                byte[] data;
                synchronized (Store.LOCK) {
                    data = Store.files.get(path.substring("/galeria/".length()));
                }
                send(ex, data == null ? 404 : 200, contentType(path), data == null ? new byte[0] : data);
                return;
            }
            Req r = parse(ex);
            if (path.equals("/pagar.php")) {
                pay(ex, r);
                return;
            }
            Object out;
            synchronized (Store.LOCK) {
                out = route(path, r);
            }
            byte[] body = GSON.toJson(out == null ? obj("exito", false) : out).getBytes(StandardCharsets.UTF_8);
            send(ex, out == null ? 404 : 200, "application/json; charset=utf-8", body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", "{\"exito\":false}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String path, Req r) {
        switch (path) {
            case "/registro.php": return register(r);
            case "/login-manual.php": return login(r);
            case "/email-contrasena.php": return Store.byEmail(r.get("correo")) == null
                    ? obj("exito", false, "msg", "No existe una cuenta con ese correo")
                    : obj("exito", true, "msg", "Te enviamos un correo a " + r.get("correo") + " para recuperar tu contraseña");
            case "/logout.php": return obj("exito", r.token != null && Store.sessions.remove(r.token) != null);
            case "/obtener-perfil.php": return profile(r);
            case "/guardar-perfil.php": return saveProfile(r);
            case "/token.php": return pushToken(r);
            case "/pref-notificaciones.php":
            case "/act-not-msjs.php":
            case "/act-cadacuantos.php": return notifications(path, r);
            case "/tipos.php": return obj("tipos", new ArrayList<>(Store.catalogo.keySet()));
            case "/marcas.php": return obj("marcas", names(Store.catalogo.get(r.get("tipo"))));
            case "/modelos.php": return obj("modelos", models(r.get("tipo"), r.get("modelo")));
            case "/acelera.php": return newCar(r);
            case "/obtener-auto.php": return carInfo(r);
            case "/guardar-auto.php": return saveCar(r);
            case "/eliminar-auto.php": return removeCar(r);
            case "/obtener-vendedor.php": return sales(r);
            case "/buscar-auto.php": return search(r);
            case "/obtener-busquedas.php": return searches(r);
            case "/buscar-anterior.php": return searchAgain(r);
            case "/eliminar-busqueda.php": return removeSearch(r);
            case "/mas-intereses.php": return more(r);
            case "/interes.php": return like(r);
            case "/enviar-feedback.php":
            case "/enviar-feedback-eliminar.php": return feedback(path, r);
            case "/chat_count.php": return chatCount(r);
            default: return null;
        }
    }

    /** The user the fields name (idusuario), else the one of the session token. */
    private static User me(Req r) {
        User u = Store.users.get(r.num("idusuario"));
        return u != null ? u : Store.byToken(r.token);
    }

    private Object register(Req r) {
        if (Store.byEmail(r.get("correo")) != null) {
            return obj("exito", false, "error", "El correo ya está registrado");
        }
        User u = new User();
        u.id = Store.newId();
        u.nombre = r.get("nombre");
        u.apellido = r.get("apellido");
        u.ciudad = r.get("ciudad");
        u.correo = r.get("correo");
        u.contrasena = r.get("contrasena");
        u.rut = r.get("rut");
        Store.users.put(u.id, u);
        return obj("exito", true, "idusuario", u.id, "nombre", u.nombre, "apellido", u.apellido, "token", Store.newSession(u));
    }

    private Object login(Req r) {
        User u = Store.byEmail(r.get("correo"));
        if (u == null || !u.contrasena.equals(r.get("contrasena"))) {
            return obj("exito", false, "error", "Correo o contraseña incorrectos");
        }
        return obj("exito", true, "idusuario", String.valueOf(u.id), "nombre", u.nombre, "apellido", u.apellido, "token", Store.newSession(u));
    }

    private Object profile(Req r) {
        User u = me(r);
        if (u == null) return null;
        return obj("idusuario", u.id, "nombre", u.nombre, "apellido", u.apellido, "imagen", r.base + "galeria/" + u.imagen,
                "ciudad", u.ciudad, "comuna", u.comuna, "region", u.region, "telefono", u.telefono, "correo", u.correo,
                "fecha_nacimiento", u.fechaNacimiento, "rut", u.rut);
    }

    private Object saveProfile(Req r) {
        User u = me(r);
        if (u == null) return obj("exito", false);
        u.correo = r.get("correo");
        u.ciudad = r.get("ciudad");
        u.telefono = r.get("telefono");
        String b = r.get("birthday");
        u.fechaNacimiento = b == null || b.isEmpty() ? Store.NO_DATE : b.length() == 10 ? b + " 00:00:00" : b;
        for (String part : r.files.keySet()) {
            u.imagen = Store.keepFile(r.fileNames.get(part), r.files.get(part));
        }
        return obj("exito", true);
    }

    private Object pushToken(Req r) {
        User u = me(r);
        if (u == null) return obj("exito", false);
        u.pushToken = r.get("token");
        return obj("exito", true);
    }

    private Object notifications(String path, Req r) {
        User u = me(r);
        if (u == null) return obj("exito", false);
        if (path.equals("/act-not-msjs.php")) {
            if ("mensajes".equals(r.get("tipo"))) u.mensajes = r.num("valor") != 0;
            else if ("busquedas".equals(r.get("tipo"))) u.busquedas = r.num("valor") != 0;
            else return obj("exito", false);
        } else if (path.equals("/act-cadacuantos.php")) {
            u.cadacuanto = r.num("cuantos");
        }
        return obj("exito", true, "mensajes", u.mensajes, "busquedas", u.busquedas, "cadacuanto", u.cadacuanto);
    }

    private static List<String> names(JsonElement e) {
        return e != null && e.isJsonObject() ? new ArrayList<>(e.getAsJsonObject().keySet()) : new ArrayList<>();
    }

    private static List<String> models(String tipo, String marca) {
        List<String> out = new ArrayList<>();
        JsonElement t = Store.catalogo.get(tipo);
        JsonElement m = t != null && t.isJsonObject() ? t.getAsJsonObject().get(marca) : null;
        if (m != null) {
            for (JsonElement e : m.getAsJsonArray()) out.add(e.getAsString());
        }
        return out;
    }

    private Object newCar(Req r) {
        User u = me(r);
        if (u == null) return obj("exito", false);
        Car c = new Car();
        c.idauto = Store.newId();
        c.idusuario = u.id;
        c.ano = r.num("ano");
        c.kilometraje = r.num("kilometraje");
        c.precio = r.num("precio");
        c.descripcion = r.get("descripcion");
        c.tipo = r.get("tipo");
        c.plan = r.num("plan");
        c.marca = r.get("marca");
        c.modelo = r.get("modelo");
        c.region = r.get("region");
        for (int i = 0; r.files.containsKey("imagen" + i); i++) {
            addMedia(c, r, "imagen" + i, "imagen", i + 1);
        }
        if (r.files.containsKey("video")) addMedia(c, r, "video", "video", Integer.MAX_VALUE);
        Store.cars.put(c.idauto, c);
        return obj("exito", true, "idauto", c.idauto);
    }

    private static void addMedia(Car c, Req r, String part, String tipo, int orden) {
        Media m = new Media();
        m.idgaleria = Store.newId();
        m.archivo = Store.keepFile(r.fileNames.get(part), r.files.get(part));
        m.tipo = tipo;
        m.orden = orden;
        c.galeria.add(m);
    }

    private static List<Object> gallery(Car c, String base, boolean withIds) {
        List<Object> out = new ArrayList<>();
        for (Media m : c.galeria) {
            out.add(withIds ? obj("idgaleria", m.idgaleria, "url", base + "galeria/" + m.archivo, "tipo", m.tipo)
                    : obj("url", base + "galeria/" + m.archivo, "tipo", m.tipo));
        }
        return out;
    }

    private static String firstImage(Car c, String base) {
        for (Media m : c.galeria) {
            if (m.tipo.equals("imagen")) return base + "galeria/" + m.archivo;
        }
        return base + "galeria/perfil.png";
    }

    private Object carInfo(Req r) {
        Car c = Store.cars.get(r.num("idauto"));
        if (c == null) return null;
        User owner = Store.users.get(c.idusuario);
        return obj("idauto", c.idauto, "idusuario", c.idusuario, "perfil", r.base + "galeria/" + owner.imagen,
                "modelo", c.modelo, "kilometraje", c.kilometraje, "precio", c.precio, "descripcion", c.descripcion,
                "plan", c.plan, "galeria", gallery(c, r.base, true));
    }

    private Object saveCar(Req r) {
        User u = me(r);
        Car c = Store.cars.get(r.num("idauto"));
        if (u == null || c == null || c.idusuario != u.id) return obj("exito", false);
        List<String> eliminar = r.all("idseliminar[]");
        c.galeria.removeIf(m -> eliminar.contains(String.valueOf(m.idgaleria)));
        String orden = r.get("orden");
        JsonObject slots = orden == null || orden.isEmpty() ? new JsonObject() : JsonParser.parseString(orden).getAsJsonObject();
        for (Media m : c.galeria) {
            JsonElement slot = slots.get(String.valueOf(m.idgaleria));
            if (slot != null) m.orden = Integer.parseInt(slot.getAsString());
        }
        List<String> nuevas = r.all("ordennuevas[]");
        for (int i = 0; i < nuevas.size() && r.files.containsKey("imagen" + i); i++) {
            addMedia(c, r, "imagen" + i, "imagen", Integer.parseInt(nuevas.get(i).trim()));
        }
        c.galeria.sort(Comparator.comparingInt(m -> m.orden));
        c.kilometraje = r.num("km");
        c.precio = r.num("precio");
        c.descripcion = r.get("descripcion");
        return obj("exito", true);
    }

    private Object removeCar(Req r) {
        User u = me(r);
        Car c = Store.cars.get(r.num("idauto"));
        if (u == null || c == null || c.idusuario != u.id) return obj("exito", false);
        Store.cars.remove(c.idauto);
        return obj("exito", true);
    }

    private Object sales(Req r) {
        User u = me(r);
        List<Object> out = new ArrayList<>();
        for (Car c : Store.cars.values()) {
            if (u != null && c.idusuario == u.id) {
                out.add(0, obj("idauto", c.idauto, "imagen", firstImage(c, r.base), "modelo", c.marca + " " + c.modelo + " " + c.ano, "precio", c.precio));
            }
        }
        return obj("resultados", out);
    }

    private static final String[] SEARCH_FIELDS = {"tipo", "marca", "modelo", "precio0", "precio1", "km0", "km1", "region", "ano0", "ano1", "desde", "hasta"};

    private Object search(Req r) {
        User u = me(r);
        if (u == null) return null;
        Map<String, String> f = new HashMap<>();
        for (String k : SEARCH_FIELDS) {
            if (r.get(k) != null) f.put(k, r.get(k));
        }
        if (!"true".equals(r.get("singuardar")) && !Store.kept(u.id, f)) {
            Search s = new Search();
            s.idbusqueda = Store.newId();
            s.idusuario = u.id;
            s.filtros = f;
            Store.searches.put(s.idbusqueda, s);
        }
        return carList(Store.find(u.id, f), r.base);
    }

    private static Object carList(List<Car> found, String base) {
        List<Object> modelos = new ArrayList<>();
        for (Car c : found) {
            User owner = Store.users.get(c.idusuario);
            modelos.add(obj("idauto", c.idauto, "idusuario", c.idusuario, "usuario", owner.fullName(),
                    "perfil", base + "galeria/" + owner.imagen, "fotos", gallery(c, base, false),
                    "kilometraje", c.kilometraje, "precio", c.precio, "ano", c.ano, "comentarios", c.descripcion,
                    "modelo", c.modelo, "marca", c.marca, "likecount", Store.likes(c)));
        }
        JsonArray ads = JsonParser.parseString(Store.publicidades.get("publicidades").toString().replace("{base}", base)).getAsJsonArray();
        return obj("modelos", modelos, "publicidades", ads,
                "cantidadEntrePublicaciones", Store.publicidades.get("cantidadEntrePublicaciones").getAsInt());
    }

    private Object searches(Req r) {
        User u = me(r);
        List<Object> out = new ArrayList<>();
        for (Search s : Store.searches.values()) {
            if (u != null && s.idusuario == u.id) {
                out.add(0, obj("idbusqueda", s.idbusqueda, "texto", Store.describe(s.filtros), "resultados", Store.find(u.id, s.filtros).size()));
            }
        }
        return obj("resultados", out);
    }

    private Object searchAgain(Req r) {
        User u = me(r);
        Search s = Store.searches.get(r.num("idbusqueda"));
        if (u == null || s == null || s.idusuario != u.id) return carList(List.of(), r.base);
        return carList(Store.find(u.id, s.filtros), r.base);
    }

    private Object removeSearch(Req r) {
        User u = me(r);
        Search s = Store.searches.get(r.num("idbusqueda"));
        if (u == null || s == null || s.idusuario != u.id) return obj("exito", false);
        Store.searches.remove(s.idbusqueda);
        return obj("exito", true);
    }

    private Object more(Req r) {
        User u = me(r);
        if (u == null) return null;
        return carList(Store.find(u.id, Map.of()), r.base);
    }

    private Object like(Req r) {
        User u = me(r);
        Car c = Store.cars.get(r.num("idauto"));
        int tipo = r.num("tipo");
        if (u == null || c == null || (tipo != 1 && tipo != -1)) return obj("exito", false);
        Store.votes.computeIfAbsent(u.id, k -> new HashMap<>()).put(c.idauto, tipo);
        return obj("exito", true);
    }

    private Object feedback(String path, Req r) {
        Map<String, String> kept = new LinkedHashMap<>();
        kept.put("script", path);
        for (String k : r.fields.keySet()) kept.put(k, r.get(k));
        Store.feedback.add(kept);
        return obj("exito", true);
    }

    /** The app sends no identity here: a token names the user when present, else all messages count. */
    private Object chatCount(Req r) {
        User u = Store.byToken(r.token);
        int n = 0;
        for (Store.Message m : Store.messages) {
            Store.Room room = Store.rooms.get(m.room);
            if (u == null || (m.idSender != u.id && (room.a == u.id || room.b == u.id))) n++;
        }
        return obj("count", n);
    }

    /** Billing stand-in: every payment is answered unpaid, with the address WebpayActivity waits for. */
    private void pay(HttpExchange ex, Req r) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null && query.startsWith("action=")) {
            boolean ok = query.startsWith("action=exito");
            String html = "<html><body><h2>" + (ok ? "Pago recibido" : "Transacción rechazada") + "</h2></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Location", r.base + "pagar.php?action=rechazo" + (query == null ? "" : query));
        send(ex, 302, "text/html; charset=utf-8", new byte[0]);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.token = ex.getRequestHeaders().getFirst("X-Acelera-Token");
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        urlEncoded(r, ex.getRequestURI().getRawQuery());
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(r, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else {
            urlEncoded(r, new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void urlEncoded(Req r, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            r.fields.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static void multipart(Req r, byte[] body, String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length + 2;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name"), file = attr(head, "filename");
            if (file != null) {
                r.files.put(name, data);
                r.fileNames.put(name, file);
            } else {
                r.fields.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) i = head.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int from = i + name.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
