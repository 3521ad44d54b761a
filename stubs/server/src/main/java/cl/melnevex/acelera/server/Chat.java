// Stand-in for Acelera's servers (REST, chat, payment page), written for this project from the app's calls.
package cl.melnevex.acelera.server;

import cl.melnevex.acelera.server.Store.Car;
import cl.melnevex.acelera.server.Store.Message;
import cl.melnevex.acelera.server.Store.Room;
import cl.melnevex.acelera.server.Store.User;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the app's socket.io chat server (chat/ChatConnection and the chat screens): rooms
 * "idauto-idusuario" between a car's owner and one other person, and their messages.
 */
final class Chat {
    private static final String USER = "idusuario";
    /** Connected sockets of each user. */
    private final Map<Integer, Set<SocketIOClient>> online = new HashMap<>();

    SocketIOServer start(String host, int port) {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer server = new SocketIOServer(config);

        server.addMultiTypeEventListener("connectUser", (client, args, ack) -> {
            synchronized (Store.LOCK) {
                User u = Store.byToken((String) args.get(1));
                if (u != null) {
                    client.set(USER, u.id);
                    online.computeIfAbsent(u.id, k -> new HashSet<>()).add(client);
                }
                if (ack.isAckRequested()) ack.sendAckData(u != null);
            }
        }, String.class, String.class);

        server.addEventListener("obtenerMensajesAntiguos", Long.class, (client, seconds, ack) -> {
            synchronized (Store.LOCK) {
                Integer me = client.get(USER);
                long since = seconds == null ? 0 : seconds * 1000;
                for (Message m : Store.messages) {
                    if (me != null && m.time > since && inRoom(Store.rooms.get(m.room), me)) send(client, m);
                }
            }
        });

        server.addMultiTypeEventListener("nuevaPieza", (client, args, ack) -> {
            synchronized (Store.LOCK) {
                ack.sendAckData(openRoom(client, args.get(0), args.get(1), args.get(2)));
            }
        }, Integer.class, Integer.class, Integer.class);

        server.addEventListener("obtenerPiezas", Object.class, (client, data, ack) -> {
            synchronized (Store.LOCK) {
                client.sendEvent("userList", rooms(client.get(USER)));
            }
        });

        server.addEventListener("obtenerIntereses", Object.class, (client, data, ack) -> {
            synchronized (Store.LOCK) {
                client.sendEvent("interesesSinChat", interested(client.get(USER)));
            }
        });

        server.addMultiTypeEventListener("nuevoMensaje", (client, args, ack) -> {
            synchronized (Store.LOCK) {
                newMessage(client.get(USER), args.get(0), args.get(1));
            }
        }, String.class, String.class);

        server.addDisconnectListener(client -> {
            synchronized (Store.LOCK) {
                Integer me = client.get(USER);
                if (me != null && online.containsKey(me)) online.get(me).remove(client);
            }
        });
        server.start();
        return server;
    }

    private static boolean inRoom(Room r, int user) {
        return r != null && (r.a == user || r.b == user);
    }

    private static void send(SocketIOClient client, Message m) {
        client.sendEvent("newChatMessage", m.nick, m.message, m.date, m.type, m.room, m.idSender);
    }

    private void tell(int user, String event, Object... args) {
        for (SocketIOClient c : online.getOrDefault(user, Set.of())) c.sendEvent(event, args);
    }

    /**
     * Room idauto-idusuario between idusuario and idotrousuario, one of whom owns the car; refused
     * when a room of that name is already between two other people.
     */
    private boolean openRoom(SocketIOClient client, Integer idauto, Integer idusuario, Integer idotro) {
        Integer me = client.get(USER);
        Car car = idauto == null ? null : Store.cars.get(idauto);
        if (me == null || car == null || idusuario == null || idotro == null || idusuario.equals(idotro)
                || (car.idusuario != idusuario && car.idusuario != idotro)) {
            return false;
        }
        String name = idauto + "-" + idusuario;
        Room r = Store.rooms.get(name);
        if (r == null) {
            r = new Room();
            r.name = name;
            r.idauto = idauto;
            r.owner = car.idusuario;
            r.modelo = car.modelo;
            r.a = idusuario;
            r.b = idotro;
            Store.rooms.put(name, r);
        } else if (!inRoom(r, idotro)) {
            return false;
        }
        tell(me == r.a ? r.b : r.a, "notificarNuevaPieza", name, idauto);
        return true;
    }

    /** The user's rooms in models/Buyer's keys. */
    private static List<Object> rooms(Integer me) {
        List<Object> out = new ArrayList<>();
        for (Room r : Store.rooms.values()) {
            if (me == null || !inRoom(r, me)) continue;
            User other = Store.users.get(me == r.a ? r.b : r.a);
            out.add(Api.obj("idusuario", r.a, "idotrousuario", other.id, "imagen", other.imagen, "modelo", r.modelo,
                    "usuario", other.fullName(), "idauto", r.idauto, "tipo", r.owner == me ? "comprador" : "vendedor"));
        }
        return out;
    }

    /** Users who voted right on the user's cars and have no room with them about that car. */
    private static List<Object> interested(Integer me) {
        List<Object> out = new ArrayList<>();
        for (Car c : Store.cars.values()) {
            if (me == null || c.idusuario != me) continue;
            for (User u : Store.users.values()) {
                if (Store.vote(u.id, c.idauto) != 1 || hasRoom(c.idauto, me, u.id)) continue;
                out.add(Api.obj("idotrousuario", u.id, "usuario", u.fullName(), "imagen", u.imagen, "idauto", c.idauto));
            }
        }
        return out;
    }

    private static boolean hasRoom(int idauto, int a, int b) {
        for (Room r : Store.rooms.values()) {
            if (r.idauto == idauto && inRoom(r, a) && inRoom(r, b)) return true;
        }
        return false;
    }

    /** Keeps a text message (type 0) and sends it to both people of the room that are connected. */
    private void newMessage(Integer me, String room, String text) {
        Room r = Store.rooms.get(room);
        if (me == null || text == null || !inRoom(r, me)) return;
        Message m = new Message();
        m.nick = Store.users.get(me).nombre;
        m.message = text;
        m.date = Store.now();
        m.type = 0;
        m.room = room;
        m.idSender = me;
        m.time = System.currentTimeMillis();
        Store.messages.add(m);
        for (int user : new int[]{r.a, r.b}) {
            for (SocketIOClient c : online.getOrDefault(user, Set.of())) send(c, m);
        }
    }
}
