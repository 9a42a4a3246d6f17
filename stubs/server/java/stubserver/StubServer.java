// Stand-in for the app's backend server, written from the app's calls to "GetInfo" and what the app parses.
// JDK HTTP server + Gson; state lives in Store (seeded from seed.json). It never marks an order paid,
// never approves a certification and refuses the one-key login token check (sign-in service).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubserver.Store.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs a small HTTP backend on the loopback address, with all state in the shared Store. A request
 * to /GetInfo has its query and body fields merged into one map, and call dispatches it on the
 * "action" field. Every reply is a JSON object with "ret" ("1" ok, "0" failure, "2" a new account)
 * and "msg". The action runs while holding the store's monitor, which also guards the base field;
 * url() uses base to turn stored relative paths such as "pics/up1001.png" into absolute URLs built
 * from the Host the client used. /pics/ serves uploaded pictures and then bundled resources, and
 * /page/ serves HTML from store.pages.
 */
public class StubServer {
    /**
     * Loaded once per server; Store.load throws IllegalStateException when seed.json is absent or
     * unreadable, so start fails before the port is bound.
     */
    public final Store store = Store.load();
    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Source of the six-digit SMS codes.
     */
    private final Random random = new Random();
    /**
     * Written and read only inside synchronized (store) in handle, so an action's url() calls see
     * the Host of their own request.
     */
    private String base; // "http://<Host header>/" of the request being answered

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // One context at "/" sends every path to handle, which does its own routing.
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * An IOException, such as the port being in use, is rethrown as unchecked so callers need no
     * try block.
     */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        // Uses the port actually bound, so a server started on port 0 reports the ephemeral port
        // it got.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] a) {
        // The port comes from the system property stub.port, defaulting to 8080.
        System.out.println("Stand-in backend at " + start(Integer.getInteger("stub.port", 8080)).url());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        // The Host header can be absent, and then base falls back to the loopback URL.
        String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
        byte[] out = null;
        String type = "application/json; charset=utf-8";
        if (path.equals("/GetInfo")) {
            Map<String, String> p = params(ex);
            Object r;
            // Store.approve is a synchronized method on the same object, so an operator's approval
            // never interleaves with an action.
            synchronized (store) {
                base = host == null ? url() : "http://" + host + "/";
                try {
                    r = call(p);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    r = fail(String.valueOf(e));
                }
                out = gson.toJson(r).getBytes(UTF_8);
            }
        } else if (path.startsWith("/pics/")) {
            // Strips "/pics/" (six characters); the remainder is the stored picture name.
            String name = path.substring(6);
            // Uploaded pictures are looked up first, so an upload shadows a bundled resource of
            // the same name. The resource path is relative to the stubserver package.
            out = store.pics.get(name);
            if (out == null) try (InputStream in = StubServer.class.getResourceAsStream("pics/" + name)) {
                out = in == null ? null : in.readAllBytes();
            }
            // The type is chosen by extension only; every name not ending in .png is served as
            // image/jpeg.
            type = name.endsWith(".png") ? "image/png" : "image/jpeg";
        } else if (path.startsWith("/page/")) {
            String html = store.pages.get(path.substring(6));
            out = html == null ? null : html.getBytes(UTF_8);
            type = "text/html; charset=utf-8";
        }
        // An unknown path, picture or page gets 404 with no body (-1 means no content).
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            // The length is known in advance, so the response is sent with a fixed Content-Length.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    /** GET query fields, POST x-www-form-urlencoded fields and multipart/form-data parts alike. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        // Insertion order is kept. Body fields are added after query fields, so a body field
        // overwrites a query field of the same name.
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        // String.valueOf turns a missing header into "null", which sends the request to the
        // urlencoded branch.
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!ct.startsWith("multipart/")) {
            // An empty body adds nothing, so a plain GET keeps only its query fields.
            form(new String(body, UTF_8), p);
            return p;
        }
        // Takes everything after "boundary=" to the end of the header and removes quotes, e.g.
        // boundary="abc" gives abc.
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
        // The lookbehind stops filename="x.jpg" from being read as the field name, so the part's
        // name= value is used.
        Pattern name = Pattern.compile("(?<!file)name=\"([^\"]*)\"");
        // ISO-8859-1 maps each byte to one char and back, so binary file bytes survive the split
        // and getBytes unchanged. The preamble and the closing "--" piece have no name and are
        // skipped.
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            // The blank line separates the part's headers from its content. Without it the matcher
            // gets "" and the part is skipped.
            int h = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            String v = part.substring(h + 4);
            // Drops the CRLF that precedes the next boundary delimiter, so it does not end up in
            // the value.
            byte[] b = (v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v).getBytes(ISO_8859_1);
            // a file part becomes Base64 text, the way the app sends pictures as text parts
            p.put(m.group(1), part.substring(0, h).contains("filename=") ? Base64.getEncoder().encodeToString(b) : new String(b, UTF_8));
        }
        return p;
    }

    /**
     * A pair without '=' maps its key to "". URLDecoder turns '+' into a space. A repeated key
     * keeps its last value.
     */
    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    // ---- actions ----

    private Object call(Map<String, String> p) {
        // Runs under the store lock (see handle), so reading and then changing store lists is not
        // interleaved with other actions.
        Store s = store;
        // For most actions "id" is the caller's user id. A missing id becomes "", which matches no
        // stored user.
        String id = g(p, "id");
        // An action matching no case here falls through to the teacher-profile switch below.
        switch (g(p, "action")) {
            case "SendCode": {
                String mobile = g(p, "mobile");
                if (mobile.isEmpty()) return fail("请输入手机号");
                // Zero-padded to six digits, e.g. 4821 gives "004821". Only the latest code per
                // phone number is kept.
                String code = String.format("%06d", random.nextInt(1000000));
                s.codes.put(mobile, code);
                // Printed to standard output, the only place a tester can read the code.
                System.out.println("SMS to " + mobile + ": " + code);
                return ok("msg", "验证码已发送");
            }
            case "UserLoginByCode": {
                String mobile = g(p, "mobile"), code = g(p, "code");
                // The code must equal the last one sent to this number; a number never sent a code
                // has null there and always fails.
                if (code.isEmpty() || !code.equals(s.codes.get(mobile))) return fail("验证码错误");
                String uid;
                boolean created = false;
                // type "2" signs in a teacher and any other value a parent. The two lists are
                // separate, so one phone number can hold both accounts with different ids.
                if (g(p, "type").equals("2")) {
                    Teacher t = s.teacherByPhone(mobile);
                    // The assignment records whether the account was just created, which decides
                    // ret below.
                    if (created = t == null) {
                        t = new Teacher();
                        t.id = s.nextId();
                        t.mobile = mobile;
                        s.teachers.add(t);
                    }
                    uid = t.id;
                } else {
                    Parent pa = s.parentByPhone(mobile);
                    if (created = pa == null) {
                        pa = new Parent();
                        pa.id = s.nextId();
                        pa.mobile = mobile;
                        s.parents.add(pa);
                    }
                    uid = pa.id;
                }
                // ret "2" tells the app the account is new; "1" means an existing account.
                return map("ret", created ? "2" : "1", "id", uid, "msg", "登录成功");
            }
            case "UserLoginByResult":
                return fail("一键登录不可用,请使用验证码登录");
            case "PrivacyConfig":
                // "urlStr" carries two page URLs joined by '|'.
                return ok("state", "1", "title", "登录即代表同意[用户协议]和[隐私政策]",
                        "urlStr", base + "page/agreement|" + base + "page/privacy", "startUrlStr", base + "page/privacy");
            case "GetBannerList":
                // url() makes relative picture and link paths absolute against base; http values
                // pass through.
                return ok("bannerInfoList", list(s.banners, b -> map("id", b.id, "title", b.title, "pic", url(b.pic), "urlStr", url(b.urlStr))));
            case "GetMessageTips": {
                // A caller id of "" or "0" always gets "0". Otherwise the reply is "1" if any
                // message addressed to this user or broadcast has not been read by them.
                for (Message m : s.messages) if (!id.isEmpty() && !id.equals("0") && mine(m, id) && !m.readBy.contains(id)) return ok("msgState", "1");
                return ok("msgState", "0");
            }
            case "GetMessageList": {
                List<Message> r = new ArrayList<>();
                for (Message m : s.messages)
                    if (mine(m, id) && !(g(p, "type").equals("1") && m.readBy.contains(id))) r.add(m);
                r = page(r, p, 30);
                // Pagination runs first, so only the returned page is marked read.
                if (!p.containsKey("type") && !id.isEmpty() && !id.equals("0")) // the message screen reads them
                    for (Message m : r) if (!m.readBy.contains(id)) m.readBy.add(id);
                return ok("messageInfoList", list(r, m -> map("id", m.id, "name", m.name, "mark", m.mark, "icon", url(m.icon),
                        "pType", m.pType, "urlStr", url(m.urlStr), "nContent", m.nContent, "stampTime", m.stampTime, "stampDate", m.stampDate)));
            }
            case "GetHelpList":
                // Help objects are serialized with all their stored fields.
                return ok("helpInfoList", page(s.helps, p, 30));
            case "SearchTeacher": {
                List<Teacher> r = new ArrayList<>();
                for (Teacher t : s.teachers) // a teacher is listed once the profile has a name
                    if (!t.name.isEmpty() && city(g(p, "city"), t.province, t.city) && has(g(p, "search"), t.name, t.title, t.school, t.subjectStr, t.classStr, t.mark)
                            && item(sel(p, "sel1"), t.classStr) && item(sel(p, "sel2"), t.subjectStr) && eq(sel(p, "sel3"), t.degree)
                            && eq(sel(p, "sel4"), t.sex) && years(sel(p, "sel5"), num(t.tAge)) && has(sel(p, "sel6"), t.school)
                            && has(sel(p, "sel7"), t.province + "-" + t.city)) r.add(t);
                // Teachers appear in list order, 20 per page unless pageCount says otherwise.
                return ok("teacherInfoList", list(page(r, p, 20), this::teacherRow));
            }
            case "SearchStudent": {
                List<Demand> r = new ArrayList<>();
                // The search option "老师上门" matches demands whose area is "在自己家", and "学生上门"
                // matches "在老师家"; other values compare directly.
                String mode = sel(p, "sel3");
                // Newest first, and only demands with pubState "1" are searched.
                for (Demand d : newest(s.demands))
                    if (d.pubState.equals("1") && city(g(p, "city"), "", demandCity(d))
                            && has(g(p, "search"), d.subject, d.cla, d.grade, d.purpose, d.mark, d.otherMark, d.special, d.extra)
                            && (eq(sel(p, "sel1"), d.cla) || eq(sel(p, "sel1"), d.grade)) && eq(sel(p, "sel2"), d.subject)
                            && eq(mode.equals("老师上门") ? "在自己家" : mode.equals("学生上门") ? "在老师家" : mode, d.area)
                            && eq(sel(p, "sel4"), d.sex) && eq(sel(p, "sel5"), d.special)) r.add(d);
                // With an empty user id, applyState is computed for "".
                return ok("studentInfoList", list(page(r, p, 20), d -> demandJson(d, "")));
            }
            case "TeacherInfoDetail": {
                Teacher t = s.teacher(g(p, "tId"));
                // uId is optional; it only decides favState and applyState.
                return t == null ? fail("老师不存在") : ok("teacherInfoDetail", teacherDetail(t, g(p, "uId")));
            }
            case "StudentInfoDetail": {
                Demand d = s.demand(g(p, "qId"));
                return d == null ? fail("需求不存在") : ok("studentInfoDetail", demandJson(d, g(p, "uId")));
            }
            case "Fav": {
                Parent pa = s.parent(id);
                String tId = g(p, "tId");
                if (pa == null || s.teacher(tId) == null) return fail("请先登录");
                // Toggles the favourite: remove returns true when the id was present; otherwise
                // the id is added. E.g. favs [7] and tId 7 gives [] and favState "0".
                if (!pa.favs.remove(tId)) pa.favs.add(tId);
                return ok("favState", pa.favs.contains(tId) ? "1" : "0");
            }
            case "FavTeacherList": {
                Parent pa = s.parent(id);
                List<Teacher> r = new ArrayList<>();
                // Favourite ids whose teacher no longer exists are skipped.
                if (pa != null) for (String tId : pa.favs) if (s.teacher(tId) != null) r.add(s.teacher(tId));
                return ok("teacherInfoList", list(page(r, p, 100), this::teacherRow));
            }
            case "TeacherApply": {
                Parent pa = s.parent(id);
                Teacher t = s.teacher(g(p, "tId"));
                if (pa == null || t == null) return fail("请先登录");
                // Only one booking per parent–teacher pair; TeacherCancel removes it.
                if (booking(id, t.id) != null) return fail("已预约该老师");
                Demand latest = null;
                // The parent's last demand in list order, i.e. the most recently added one.
                for (Demand d : s.demands) if (d.uid.equals(id)) latest = d;
                Demand copy = s.copy(latest);
                // With no demand the copy is an empty Demand whose subject is the teacher's first
                // subject, e.g. ",数学,英语" gives "数学".
                if (latest == null) copy.subject = copy.km = first(t.subjectStr);
                newOrder("1", t, id, latest == null ? "" : latest.qId, copy);
                return ok("msg", "预约成功");
            }
            case "TeacherCancel":
                return cancel(booking(id, g(p, "tId")));
            case "QuestionApply": {
                // The caller must be a teacher; the order's parent is the demand's owner (d.uid).
                Teacher t = s.teacher(id);
                Demand d = s.demand(g(p, "qId"));
                if (t == null || d == null) return fail("预约失败");
                if (application(id, d.qId) != null) return fail("已预约");
                newOrder("2", t, d.uid, d.qId, s.copy(d));
                return ok("msg", "预约成功");
            }
            case "QuestionCancel":
                return cancel(application(id, g(p, "qId")));
            case "QuestionInfo": {
                Parent pa = s.parent(id);
                if (pa == null) return fail("请先登录");
                Demand d;
                // qId "0" creates a new demand with a fresh id; any other qId must name one of the
                // caller's own demands.
                if (g(p, "qId").equals("0")) {
                    d = new Demand();
                    d.qId = s.nextId();
                    d.uid = id;
                    d.city = pa.city;
                    // showAddress is set only at creation, from the parent's profile then; later
                    // profile edits leave it unchanged.
                    d.showAddress = pa.city + pa.address;
                    d.stamp = now();
                    s.demands.add(d);
                } else {
                    d = s.demand(g(p, "qId"));
                    if (d == null || !d.uid.equals(id)) return fail("需求不存在");
                }
                // Every field is overwritten, so a field missing from the request becomes "".
                d.area = g(p, "area");
                d.cla = g(p, "cla");
                d.day1 = g(p, "day1");
                d.day2 = g(p, "day2");
                d.day3 = g(p, "day3");
                d.day4 = g(p, "day4");
                d.day5 = g(p, "day5");
                d.day6 = g(p, "day6");
                d.day7 = g(p, "day7");
                d.extra = g(p, "extra");
                d.grade = g(p, "grade");
                d.mark = g(p, "mark");
                d.money = g(p, "money");
                d.month = g(p, "month");
                // The request field is lower-case "othermark".
                d.otherMark = g(p, "othermark");
                d.purpose = g(p, "purpose");
                d.sex = g(p, "sex");
                d.special = g(p, "special");
                d.src = g(p, "src");
                d.subject = d.km = g(p, "km");
                d.week = g(p, "week");
                // An edited demand leaves SearchStudent results until the operator publishes it
                // again.
                d.pubState = "0"; // back to review
                return ok("qId", d.qId);
            }
            case "MyPubList": {
                List<Demand> r = new ArrayList<>();
                // The owner sees all their demands, whatever their pubState.
                for (Demand d : newest(s.demands)) if (d.uid.equals(id)) r.add(d);
                return ok("studentInfoList", list(page(r, p, 100), d -> demandJson(d, "")));
            }
            case "DelPubInfo": {
                Demand d = s.demand(g(p, "qId"));
                if (d == null || !d.uid.equals(id)) return fail("需求不存在");
                // Orders hold their own copy of the demand, so deleting it does not blank the
                // fields of existing orders.
                s.demands.remove(d);
                return ok("msg", "删除成功");
            }
            case "MyOrderListJ": {
                List<Order> r = new ArrayList<>();
                for (Order o : newest(s.orders)) if (o.pId.equals(id)) r.add(o);
                return ok("orderInfoList", list(page(r, p, 100), this::orderParent));
            }
            case "MyOrderListT": {
                List<Order> r = new ArrayList<>();
                for (Order o : newest(s.orders)) if (o.tId.equals(id)) r.add(o);
                return ok("orderInfoTList", list(page(r, p, 100), o -> {
                    Demand d = o.demand;
                    // Teacher-side list status, tested in this order: done "3", paid "2",
                    // confirmed "1", otherwise "0".
                    return map("id", o.id, "type", o.kind, "status", o.done ? "3" : o.paid ? "2" : o.confirmed ? "1" : "0",
                            "price", o.price, "subject", d.subject, "grade", d.cla, "purpose", d.purpose, "area", d.area, "sex", d.sex,
                            "day", days(d), "special", d.special, "extra", d.extra, "money", d.money, "stamp", o.stamp);
                }));
            }
            case "MyOrderInfo": {
                Order o = s.order(g(p, "oId"));
                if (o == null || !(o.tId.equals(id) || o.pId.equals(id))) return fail("订单不存在");
                Demand d = o.demand;
                // The parent gets parentStatus; the teacher gets done "3", paid "2" or else "1",
                // so an unconfirmed order shows "1" here but "0" in MyOrderListT.
                return ok("orderInfoDetail", map("id", o.id, "type", o.kind, "status", o.pId.equals(id) ? parentStatus(o) : o.done ? "3" : o.paid ? "2" : "1",
                        "price", o.price, "subject", d.subject, "purpose", d.purpose, "grade", d.cla, "money", d.money, "day", days(d),
                        "week", d.week, "area", d.area, "showAddress", d.showAddress, "showTraffic", d.showTraffic, "sex", d.sex,
                        "special", d.special, "extra", d.extra, "stamp", o.stamp));
            }
            case "GetPay": {
                Order o = s.order(g(p, "oId"));
                // Only the order's teacher can request payment.
                if (o == null || !o.tId.equals(id)) return fail("订单不存在");
                if (o.paid) return fail("订单已支付");
                // Each call issues a new order number, e.g. order 1005 with seq 1010 gives
                // "NO1005-1011"; GetPayState then finds only the latest number.
                o.orderNO = "NO" + o.id + "-" + s.nextId();
                // A plain order string for the app's payment call; "sign" is returned empty.
                String resp = "app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=" + o.orderNO
                        + "&total_amount=" + o.price + "&subject=" + o.demand.subject;
                return ok("orderNO", o.orderNO, "resp", resp, "sign", "");
            }
            case "GetPayState": { // paid is set only by the payment notification (the operator in tests)
                // Orders that never requested payment have an empty orderNO and are excluded.
                for (Order o : s.orders)
                    if (!o.orderNO.isEmpty() && o.orderNO.equals(g(p, "orderNO")))
                        return o.paid ? ok("msg", "支付成功") : fail("订单未支付");
                return fail("订单不存在");
            }
            case "GetAddress": {
                Order o = s.order(g(p, "oId"));
                if (o == null || !o.tId.equals(id)) return fail("订单不存在");
                // The parent's name, phone and address are released only once the order is paid.
                if (!o.paid) return fail("订单未支付");
                Parent pa = s.parent(o.pId);
                return ok("orderAddressInfo", map("id", o.id, "type", o.kind, "subject", o.demand.subject, "purpose", o.demand.purpose,
                        "name", pa.name, "mobile", pa.mobile, "address", (pa.city.equals(pa.province) ? "" : pa.province) + pa.city + pa.address, "stamp", o.stamp));
            }
            case "TeacherInfo": {
                Teacher t = s.teacher(id);
                return t == null ? fail("用户不存在") : ok("userTeacherInfo", teacherInfo(t));
            }
            case "ParentInfo": {
                Parent pa = s.parent(id);
                // The parent's id is sent under the key "qId".
                return pa == null ? fail("用户不存在") : ok("userParentInfo", map("qId", pa.id, "name", pa.name, "sex", pa.sex,
                        "city", pa.city, "address", pa.address, "province", pa.province, "pic", url(pa.pic), "mobile", pa.mobile, "type", "1"));
            }
            case "Modify": {
                Parent pa = s.parent(id);
                if (pa == null) return fail("用户不存在");
                pa.name = g(p, "name");
                pa.sex = g(p, "sex");
                pa.city = g(p, "city");
                pa.province = g(p, "province");
                pa.address = g(p, "address");
                // An absent or empty imgdata keeps the current picture (see picture).
                pa.pic = picture(p.get("imgdata"), pa.pic);
                return ok("pic", url(pa.pic));
            }
            case "Feedback": {
                Feedback f = new Feedback();
                // The feedback's id is the sender's user id, not a new id.
                f.id = id;
                f.type = g(p, "type");
                f.mark = g(p, "mark");
                f.src = g(p, "src");
                f.pic = picture(p.get("imgdata"), "");
                s.feedbacks.add(f);
                return ok("msg", "反馈成功");
            }
        }
        // Only these actions reach the teacher switch; any other name fails here.
        if (!List.of("ModifyT", "MarkInfo", "SchoolInfo", "ExpInfo", "DelExpInfo", "AreaInfo", "AuthCard", "AuthCert", "AuthDegree")
                .contains(g(p, "action"))) return fail("未知的action");
        Teacher t = s.teacher(id); // the rest edit the teacher's own profile
        if (t == null) return fail("用户不存在");
        switch (g(p, "action")) {
            case "ModifyT":
                t.subjectStr = g(p, "km");
                t.classStr = g(p, "nj");
                t.name = g(p, "name");
                t.price = g(p, "price");
                t.sex = g(p, "sex");
                t.title = g(p, "title");
                t.pic = picture(p.get("imgdata"), t.pic);
                return ok("pic", url(t.pic));
            case "MarkInfo":
                t.mark = g(p, "mark");
                return ok();
            case "SchoolInfo":
                t.school = g(p, "school");
                t.major = g(p, "major");
                t.degree = g(p, "degree");
                t.schoolStart = g(p, "syear");
                t.schoolEnd = g(p, "eyear");
                return ok();
            case "ExpInfo": {
                // An unknown or empty eId creates a new experience with a fresh id; a known one is
                // edited in place.
                Exp e = exp(t, g(p, "eId"));
                if (e == null) {
                    e = new Exp();
                    e.id = s.nextId();
                    t.exps.add(e);
                }
                e.kind = g(p, "kind");
                e.subject = g(p, "sub");
                e.sTime = g(p, "syear");
                e.eTime = g(p, "eyear");
                e.mark = g(p, "mark");
                return ok("eId", e.id);
            }
            case "DelExpInfo":
                // exp returns null for an unknown id; remove(null) is false, so the action fails.
                return t.exps.remove(exp(t, g(p, "eId"))) ? ok() : fail("经历不存在");
            case "AreaInfo":
                t.province = g(p, "province");
                t.city = g(p, "city");
                return ok();
            case "AuthCard":
                t.tName = g(p, "name");
                t.tCard = g(p, "card");
                t.tCardPic_1 = picture(p.get("imgdata1"), t.tCardPic_1);
                t.tCardPic_2 = picture(p.get("imgdata2"), t.tCardPic_2);
                t.tCardPic_3 = picture(p.get("imgdata3"), t.tCardPic_3);
                // Only queues the card for review; authCard changes only through Store.approve.
                return submitted(t, "card");
            case "AuthCert":
                t.tName = g(p, "name");
                t.tSchool = g(p, "school");
                t.tSubject = g(p, "sub");
                t.tTAge = g(p, "time");
                t.tCertPic_1 = picture(p.get("imgdata1"), t.tCertPic_1);
                t.tCertPic_2 = picture(p.get("imgdata2"), t.tCertPic_2);
                return submitted(t, "cert");
            // Reached only by AuthDegree, since the list check above rejects all other actions.
            default: // AuthDegree
                t.tName = g(p, "name");
                t.tDegreeNO = g(p, "degree");
                t.tDegreePic_1 = picture(p.get("imgdata1"), t.tDegreePic_1);
                t.tDegreePic_2 = picture(p.get("imgdata2"), t.tDegreePic_2);
                return submitted(t, "degree");
        }
    }

    // ---- helpers for the actions ----

    private Object submitted(Teacher t, String kind) {
        // A resubmission overwrites the submitted data but keeps a single pending entry per kind.
        if (!t.pending.contains(kind)) t.pending.add(kind);
        return ok("msg", "提交成功,等待审核");
    }

    /**
     * The teacher's price is copied at booking, so later price edits do not change existing
     * orders.
     */
    private void newOrder(String kind, Teacher t, String pId, String qId, Demand copy) {
        Order o = new Order();
        o.id = store.nextId();
        o.kind = kind;
        o.tId = t.id;
        o.pId = pId;
        o.qId = qId;
        o.price = t.price;
        o.stamp = now();
        o.demand = copy;
        store.orders.add(o);
    }

    /**
     * An unpaid order is removed outright; a paid one is kept and the cancel fails.
     */
    private Object cancel(Order o) {
        if (o == null) return fail("没有预约");
        if (o.paid) return fail("订单已支付,不能取消");
        store.orders.remove(o);
        return ok("msg", "取消成功");
    }

    private Order booking(String pId, String tId) {
        // Finds the parent's booking of a teacher (kind "1"), keyed by parent and teacher.
        for (Order o : store.orders) if (o.kind.equals("1") && o.pId.equals(pId) && o.tId.equals(tId)) return o;
        return null;
    }

    private Order application(String tId, String qId) {
        // Finds the teacher's application to a demand (kind "2"), keyed by teacher and demand.
        for (Order o : store.orders) if (o.kind.equals("2") && o.tId.equals(tId) && o.qId.equals(qId)) return o;
        return null;
    }

    private static Exp exp(Teacher t, String eId) {
        for (Exp e : t.exps) if (e.id.equals(eId)) return e;
        return null;
    }

    private String demandCity(Demand d) {
        Parent pa = store.parent(d.uid);
        // An empty demand city falls back to the owner's current profile city.
        return d.city.isEmpty() && pa != null ? pa.city : d.city;
    }

    /** A Base64 picture becomes a stored picture; an http URL is kept; absent or empty keeps the old one. */
    private String picture(String v, String old) {
        // An absent or empty value keeps the old path; a value starting with "http" is stored as
        // given.
        if (v == null || v.isEmpty()) return old;
        if (v.startsWith("http")) return v;
        // The MIME decoder tolerates line breaks in the Base64 text. Invalid Base64 throws, which
        // handle reports as ret "0".
        byte[] b = Base64.getMimeDecoder().decode(v);
        // A first byte of 0x89, which begins the PNG signature, names the file .png; all else is
        // .jpg. E.g. seq 1002 gives "up1003.png".
        String name = "up" + store.nextId() + ((b.length > 0 && (b[0] & 0xff) == 0x89) ? ".png" : ".jpg");
        store.pics.put(name, b);
        // A relative path is stored, so url() later resolves it against the Host of each request.
        return "pics/" + name;
    }

    private String url(String v) {
        // Empty stays empty, so the app gets "" rather than a bare base URL.
        return v.isEmpty() || v.startsWith("http") ? v : base + v;
    }

    // ---- response shapes ----

    private Map<String, Object> teacherRow(Teacher t) { // TeacherModel
        // Experiences go out in the list-item shape: school fields blank and subject split into a
        // list.
        List<Object> exps = list(t.exps, e -> map("school", "", "education", "", "professional", "", "start_time", e.sTime,
                "end_time", e.eTime, "content", e.mark, "type", e.kind, "id", e.id, "subject", items(e.subject)));
        // The "graduate" list has one entry only once a school is set.
        List<Object> grad = t.school.isEmpty() ? List.of() : List.of(map("school", t.school, "education", t.degree,
                "professional", t.major, "start_time", t.schoolStart, "end_time", t.schoolEnd, "content", "", "type", "", "id", "", "subject", List.of()));
        // Numeric fields go out as ints via num, e.g. price "120.5" gives 120. "address" is a
        // one-item list "province-city", or empty when no city is set.
        return map("pic", url(t.pic), "title", t.name, "degree", t.degree, "tAge", num(t.tAge), "school", t.school,
                "num", num(t.tCount), "price", num(t.price), "mark", t.mark, "graduate", grad,
                "address", t.city.isEmpty() ? List.of() : List.of(t.province + "-" + t.city), "experience", exps,
                "authCard", t.authCard, "authCert", t.authCert, "authDegree", t.authDegree, "tId", t.id);
    }

    private Map<String, Object> teacherDetail(Teacher t, String uId) { // TeacherDetail.teacherInfoDetail
        Parent pa = store.parent(uId);
        // tArea is "," plus the city, or "" when no city is set.
        return map("title", t.name, "pic", url(t.pic), "price", t.price, "tAge", String.valueOf(num(t.tAge)),
                "tCount", String.valueOf(num(t.tCount)), "school", t.school, "tSchool", t.tSchool, "degree", t.degree, "major", t.major,
                "schoolStart", t.schoolStart, "schoolEnd", t.schoolEnd, "subjectStr", t.subjectStr, "classStr", t.classStr,
                "tArea", t.city.isEmpty() ? "" : "," + t.city, "mark", t.mark, "authCard", t.authCard, "authCert", t.authCert,
                "authDegree", t.authDegree, "favState", pa != null && pa.favs.contains(t.id) ? "1" : "0",
                "applyState", booking(uId, t.id) != null ? "1" : "0",
                "teacherExpInfoList", list(t.exps, e -> map("id", e.id, "subject", String.join(",", items(e.subject)),
                        "mark", e.mark, "sTime", e.sTime, "eTime", e.eTime, "kind", e.kind)),
                "teacherCommentInfoList", list(t.comments, c -> map("grade", c.grade, "comment", c.comment, "stamp", c.stamp, "pic", url(c.pic))));
    }

    private Map<String, Object> teacherInfo(Teacher t) { // userTeacherInfo
        return map("authState", t.authCard, "authCard", t.authCard, "authCert", t.authCert, "authDegree", t.authDegree,
                "name", t.name, "title", t.title, "sex", t.sex, "price", t.price, "pic", url(t.pic), "mark", t.mark,
                "subjectStr", t.subjectStr, "classStr", t.classStr, "tArea", t.city.isEmpty() ? "" : t.province + "-" + t.city,
                "school", t.school, "major", t.major, "degree", t.degree, "schoolStart", t.schoolStart, "schoolEnd", t.schoolEnd,
                "teacherExpInfoList", list(t.exps, e -> map("id", e.id, "kind", e.kind, "subject", e.subject, "sTime", e.sTime,
                        "eTime", e.eTime, "mark", e.mark)),
                "tName", t.tName, "tCard", t.tCard, "tCardPic_1", url(t.tCardPic_1), "tCardPic_2", url(t.tCardPic_2),
                "tCardPic_3", url(t.tCardPic_3), "tCertPic_1", url(t.tCertPic_1), "tCertPic_2", url(t.tCertPic_2),
                "tSchool", t.tSchool, "tSubject", t.tSubject, "tTAge", t.tTAge, "tDegreePic_1", url(t.tDegreePic_1),
                "tDegreePic_2", url(t.tDegreePic_2), "tDegreeNO", t.tDegreeNO, "mobile", t.mobile);
    }

    private JsonObject demandJson(Demand d, String uId) { // Demand
        // Every Demand field goes out under its own name, plus two computed ones.
        JsonObject o = gson.toJsonTree(d).getAsJsonObject();
        int count = 0;
        // applyCount counts teacher applications (kind "2") to this demand, in any state.
        for (Order x : store.orders) if (x.kind.equals("2") && x.qId.equals(d.qId)) count++;
        o.addProperty("applyCount", String.valueOf(count));
        o.addProperty("applyState", application(uId, d.qId) != null ? "1" : "0");
        return o;
    }

    private Map<String, Object> orderParent(Order o) { // OrderStudent
        Teacher t = store.teacher(o.tId);
        // An order whose teacher was removed gets a blank Teacher, so the row still builds with
        // empty teacher fields.
        if (t == null) t = new Teacher();
        Demand d = o.demand;
        return map("id", o.id, "type", o.kind, "status", parentStatus(o), "qId", o.qId,
                "subject", d.subject, "cla", d.cla, "purpose", d.purpose, "area", d.area, "sex", d.sex, "special", d.special,
                "extra", d.extra, "money", d.money, "stamp", o.stamp, "tId", o.tId, "pic", url(t.pic), "tSex", t.sex,
                "tTitle", t.title, "title", t.name, "subjectStr", t.subjectStr, "classStr", t.classStr, "price", t.price,
                "school", t.school, "degree", t.degree, "mark", t.mark, "authCard", t.authCard, "authCert", t.authCert,
                "authDegree", t.authDegree, "tAge", String.valueOf(num(t.tAge)), "tSchool", t.tSchool, "tCount", String.valueOf(num(t.tCount)));
    }

    private static String parentStatus(Order o) { // the parent's list and detail: 1 submitted, 2 confirmed, 3 done
        return o.done ? "3" : o.confirmed ? "2" : "1";
    }

    // ---- small utilities ----

    private static String g(Map<String, String> p, String k) {
        return p.getOrDefault(k, "");
    }

    private static String sel(Map<String, String> p, String k) { // "不限" and "" mean no filter
        String v = g(p, k);
        return v.equals("不限") ? "" : v;
    }

    private static boolean mine(Message m, String uid) {
        // A message with an empty uid is a broadcast that every user sees.
        return m.uid.isEmpty() || m.uid.equals(uid);
    }

    private static String cityName(String c) {
        // Drops a trailing "市", so "上海市" and "上海" compare equal.
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }

    private static boolean city(String c, String province, String city) {
        c = cityName(c.trim());
        // An empty query accepts everything. Otherwise it must equal the city or the province
        // after the suffix is dropped.
        return c.isEmpty() || c.equals(cityName(city)) || c.equals(cityName(province));
    }

    private static boolean has(String v, String... fields) {
        // Substring match in any field; an empty query passes.
        if (v.isEmpty()) return true;
        for (String f : fields) if (f.contains(v)) return true;
        return false;
    }

    private static boolean eq(String v, String field) { // a demand's "不限"/"都可以" accepts any value
        return v.isEmpty() || v.equals(field) || field.equals("不限") || field.equals("都可以");
    }

    private static boolean item(String v, String list) { // list is ",a,b"
        // Both sides get commas around them, so only whole items match: ",数学,英语" becomes
        // ",,数学,英语," and contains ",英语," but not ",英,".
        return v.isEmpty() || ("," + list + ",").contains("," + v + ",");
    }

    private static boolean years(String v, int age) {
        switch (v) {
            // 5 and 10 fall in "5~10年"; an empty or unknown value applies no filter.
            case "5年以下": return age < 5;
            case "5~10年": return age >= 5 && age <= 10;
            case "10年以上": return age > 10;
            default: return true;
        }
    }

    private static List<String> items(String list) {
        List<String> r = new ArrayList<>();
        // Empty items are dropped, so a leading or doubled comma adds nothing.
        for (String i : list.split(",")) if (!i.isEmpty()) r.add(i);
        return r;
    }

    private static String first(String list) {
        List<String> i = items(list);
        return i.isEmpty() ? "" : i.get(0);
    }

    private static int num(String v) {
        try {
            // Parses as a double and truncates toward zero, e.g. "12.9" gives 12; empty or
            // malformed text gives 0.
            return (int) Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String days(Demand d) {
        String[] names = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        String[] v = {d.day1, d.day2, d.day3, d.day4, d.day5, d.day6, d.day7};
        StringJoiner j = new StringJoiner("、");
        // Every non-empty dayN counts, e.g. day1 and day3 set give "周一、周三".
        for (int i = 0; i < 7; i++) if (!v[i].isEmpty()) j.add(names[i]);
        return j.toString();
    }

    private static String now() {
        // Minute precision in the JVM's default time zone; a new formatter is built on each call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    private static <T> List<T> newest(List<T> l) {
        // Store lists grow by appending, so the reversed copy is newest first; the stored list is
        // not changed.
        List<T> r = new ArrayList<>(l);
        Collections.reverse(r);
        return r;
    }

    private static <T> List<T> page(List<T> l, Map<String, String> p, int size) {
        // Page size is pageCount when it is positive, otherwise the default. Pages count from 1,
        // and values below 1 mean 1. E.g. page=3 with default 20 gives from 40, items 40–59.
        int n = Math.max(1, num(g(p, "pageCount")) > 0 ? num(g(p, "pageCount")) : size), from = (Math.max(1, num(g(p, "page"))) - 1) * n;
        // A page past the end is empty. Otherwise the result is a subList view of the source.
        return from >= l.size() ? List.of() : l.subList(from, Math.min(l.size(), from + n));
    }

    private static <T> List<Object> list(List<T> l, Function<T, Object> f) {
        List<Object> r = new ArrayList<>();
        for (T t : l) r.add(f.apply(t));
        return r;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys sit at even indexes and values at the next odd one; insertion order sets the JSON
        // field order.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("ret", "1", "msg", "成功");
        // Later pairs override the defaults, so an action's own "msg" replaces "成功".
        m.putAll(map(kv));
        return m;
    }

    private static Map<String, Object> fail(String msg) {
        return map("ret", "0", "msg", msg);
    }
}
