package teltabex.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import teltabex.applib.api.FormParams;
import teltabex.applib.api.PacketBuffer;
import teltabex.applib.api.PacketIO;
import teltabex.applib.api.ParamValue;

/**
 * Stand-in for the mail system's API server that SocketApiClient talks to, over the project's own
 * PacketBuffer/PacketIO table protocol. Records (users, sessions, orgs, COS, units, domains, mail,
 * batch jobs, objects, rules) live in memory, keyed by the request's id fields; "attrs" form text
 * is stored and read back. Each command is one row of COMMANDS: "cmd op kind keyFields [field]"; a
 * list's field is "recordField" or "recordField=requestField".
 * Usage: ApiServerStub PORT
 */
public class ApiServerStub extends StubServer {

    private static final String[] COMMANDS = {
        "0 C user user_id", "1 S user user_at_domain", "2 D user user_at_domain", "3 G user user_at_domain",
        "4 E user user_at_domain", "5 LOGIN user user_at_domain", "12 AUTH user user_at_domain",
        "37 G user user_at_domain", "40 S user user_at_domain", "59 N user user_at_domain new_user_id",
        "60 S user user_at_domain", "203 G user user_at_domain", "302 U user - org_id",
        "45 A user user_at_domain alias_user_at_domain", "46 G user user_at_domain",
        "47 R user user_at_domain alias_user_at_domain",
        "6 D session ses_id", "7 W session ses_id", "8 V session ses_id", "9 E session ses_id", "10 E session ses_id",
        "22 C org org_id", "23 S org org_id", "24 G org org_id", "42 G org org_id", "44 G org org_id",
        "26 A org org_id domain_name", "27 R org org_id domain_name", "43 L org -", "50 L org - domain_name",
        "28 C cos org_id,cos_name", "29 S cos org_id,cos_name", "30 D cos org_id,cos_name",
        "304 C unit org_id,org_unit_id", "305 D unit org_id,org_unit_id", "306 G unit org_id,org_unit_id",
        "307 S unit org_id,org_unit_id",
        "31 C domain domain_name", "32 A domain domain_name domain_name_alias",
        "33 R domain domain_name domain_name_alias", "34 G domain domain_name", "35 D domain domain_name",
        "49 E domain domain_name", "51 L domain -",
        "70 C mail mid", "71 S mail mid", "52 G mail mid", "72 D mail mid", "68 L mail - u=user_at_domain", "69 L mail - u=user_at_domain",
        "321 C job job_id", "322 S job job_id", "380 L job - u=user_at_domain",
        "324 C obj obj_uid", "325 S obj obj_uid", "326 D obj obj_uid", "328 G obj obj_uid",
        "360 C rule org_id,filter_id", "361 S rule org_id,filter_id", "362 D rule org_id,filter_id",
        "363 G rule org_id,filter_id", "365 G rule org_id,filter_id", "364 L rule - org_id",
    };

    private final Map<String, String[]> commands = new HashMap<>();
    private final Map<String, Map<String, FormParams>> store = new HashMap<>();
    private int nextId = 1;

    public ApiServerStub(ServerSocket socket) {
        super(socket);
        for (String row : COMMANDS) {
            commands.put(row.substring(0, row.indexOf(' ')), row.split(" "));
        }
    }

    @Override
    protected void serve(Socket s) throws IOException {
        PacketBuffer pb = new PacketBuffer();
        while (true) {
            PacketIO.read(s.getInputStream(), pb);
            FormParams reply;
            try {
                reply = answer(pb.readTable());
            } catch (RuntimeException e) {
                reply = reply(1, "bad request: " + e.getMessage(), null);
            }
            pb.reset();
            pb.writeTable(reply);
            PacketIO.write(s.getOutputStream(), pb);
        }
    }

    synchronized FormParams answer(FormParams req) {
        String[] row = commands.get(String.valueOf(req.getFirstOrDefault("cmd", "")));
        if (row == null) {
            return reply(1, "unknown cmd: " + req.getFirstOrDefault("cmd", null), null);
        }
        String op = row[1];
        Map<String, FormParams> records = store.computeIfAbsent(row[2], k -> new LinkedHashMap<>());
        String field = row.length > 4 ? row[4] : null;
        if (op.equals("L") || op.equals("U")) {
            return list(req, records, field);
        }
        String[] keyFields = row[3].split(",");
        StringBuilder key = new StringBuilder();
        FormParams made = new FormParams();
        for (int i = 0; i < keyFields.length; i++) {
            Object v = req.getFirstOrDefault(keyFields[i], null);
            if (v == null && op.equals("C") && i == keyFields.length - 1) {
                v = String.valueOf(nextId++);
                req.put(keyFields[i], v);
                made.put(keyFields[i], v);
            } else if (v == null) {
                return reply(1, "missing field: " + keyFields[i], null);
            }
            key.append(i > 0 ? "/" : "").append(v);
        }
        FormParams rec = records.get(key.toString());
        if (op.equals("C")) {
            if (rec != null) {
                return reply(3, row[2] + " exists: " + key, null);
            }
            merge(rec = new FormParams(), req);
            records.put(key.toString(), rec);
            return reply(0, null, made.getParams().isEmpty() ? null : made);
        }
        if (rec == null) {
            return reply(2, "unknown " + row[2] + ": " + key, null);
        }
        switch (op) {
        case "S":
            merge(rec, req);
            return reply(0, null, null);
        case "D":
            records.remove(key.toString());
            return reply(0, null, null);
        case "N":
            records.remove(key.toString());
            records.put(String.valueOf(req.getFirst(field)), rec);
            return reply(0, null, null);
        case "A":
        case "R":
            List<String> members = new ArrayList<>(Arrays.asList(((String) rec.getFirstOrDefault(field, "")).split(",")));
            members.remove("");
            String member = String.valueOf(req.getFirst(field));
            if (op.equals("R") && !members.remove(member)) {
                return reply(2, "unknown " + field + ": " + member, null);
            } else if (op.equals("A")) {
                members.add(member);
            }
            rec.put(field, String.join(",", members));
            return reply(0, null, null);
        case "W":
            rec.put((String) req.getFirst("ses_key"), req.getFirst("ses_var"));
            return reply(0, null, null);
        case "V":
            return reply(0, null, pick(rec, (String) req.getFirst("ses_key")));
        case "AUTH":
            return String.valueOf(req.getFirst("password")).equals(rec.getFirstOrDefault("password", null))
                    ? reply(0, null, null) : reply(4, "wrong password", null);
        case "LOGIN":
            String sid = "S" + nextId++;
            FormParams session = new FormParams();
            session.put("user_at_domain", key.toString());
            store.computeIfAbsent("session", k -> new LinkedHashMap<>()).put(sid, session);
            FormParams result = pick(rec, (String) req.getFirstOrDefault("attrs", ""));
            result.put("sid", sid);
            return reply(0, null, result);
        case "G":
            return reply(0, null, pick(rec, (String) req.getFirstOrDefault("attrs", "")));
        default:
            return reply(0, null, null);
        }
    }

    /** Stores the request's fields, with the "attrs" form text taken apart. */
    private static void merge(FormParams rec, FormParams req) {
        for (Object o : req.getParams()) {
            ParamValue p = (ParamValue) o;
            if (p.getName().equals("attrs") && p.first() instanceof String) {
                FormParams attrs = new FormParams();
                attrs.parse((String) p.first(), '&');
                merge(rec, attrs);
            } else if (!p.getName().equals("cmd")) {
                rec.put(p.getName(), p.first());
            }
        }
    }

    /**
     * The named fields ("a=&b=" form text), each empty where the record has none, or all of the
     * record's fields when none is named.
     */
    private static FormParams pick(FormParams rec, String names) {
        FormParams wanted = new FormParams();
        wanted.parse(names, '&');
        FormParams result = new FormParams();
        for (Object o : (wanted.getParams().isEmpty() ? rec : wanted).getParams()) {
            String name = ((ParamValue) o).getName();
            result.put(name, rec.getFirstOrDefault(name, ""));
        }
        return result;
    }

    /**
     * Records whose field (a comma list) holds the request's value of it, each as a nested table;
     * for listUsers (302) the "u" list of the requested "attrs" and a "total" when asked. The
     * table is flagged 1, so that a repeated name reads back as one multi-valued attribute.
     */
    private static FormParams list(FormParams req, Map<String, FormParams> records, String fields) {
        String field = fields == null ? null : fields.split("=")[0];
        FormParams result = new FormParams(true);
        Object want = field == null ? null : req.getFirstOrDefault(fields.substring(fields.indexOf('=') + 1), null);
        FormParams attrs = req.getFirstOrDefault("attrs", null) instanceof FormParams ? (FormParams) req.getFirst("attrs") : null;
        int total = 0;
        for (Map.Entry<String, FormParams> e : records.entrySet()) {
            String have = String.valueOf(e.getValue().getFirstOrDefault(field, ""));
            if (want != null && !Arrays.asList(have.split(",")).contains(String.valueOf(want))) {
                continue;
            }
            total++;
            if (attrs == null) {
                result.addValue(e.getKey(), e.getValue());
            } else if (attrs.getFirst("u") instanceof String) {
                FormParams user = new FormParams();
                ParamValue names = attrs.getValue("u");
                for (int i = 0; i < names.getValueCount(); i++) {
                    user.put((String) names.getValue(i), e.getValue().getFirstOrDefault((String) names.getValue(i), ""));
                }
                result.addValue("u", user);
            }
        }
        if (attrs != null && attrs.findValue("total") != null) {
            result.putInt("total", total);
        }
        return reply(0, null, result);
    }

    private static FormParams reply(int code, String errmsg, FormParams result) {
        FormParams reply = new FormParams();
        reply.putInt("retcode", code);
        if (errmsg != null) {
            reply.put("errmsg", errmsg);
        }
        if (result != null) {
            reply.put("result", result);
        }
        return reply;
    }

    public static void main(String[] args) throws IOException {
        new ApiServerStub(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())).run();
    }
}
