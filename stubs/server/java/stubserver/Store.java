// Stand-in for the app's backend: the state the stand-in server keeps, written from the app's calls.
// Loaded from seed.json at start; tests read and change these public fields directly (operator's work).
package stubserver;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {
    public static class Parent {
        public String id = "", mobile = "", name = "", sex = "", city = "", address = "", province = "", pic = "";
        public List<String> favs = new ArrayList<>(); // favourite teacher ids
    }

    public static class Exp {
        public String id = "", kind = "", subject = "", sTime = "", eTime = "", mark = "";
    }

    public static class Comment {
        public String grade = "", comment = "", stamp = "", pic = "";
    }

    public static class Teacher {
        public String id = "", mobile = "", name = "", title = "", sex = "", price = "0", pic = "", mark = "";
        public String subjectStr = "", classStr = "", province = "", city = "";
        public String school = "", major = "", degree = "", schoolStart = "", schoolEnd = "", tAge = "0", tCount = "0";
        /** "1" = approved by the operator (never set by the server); authState follows authCard */
        public String authCard = "0", authCert = "0", authDegree = "0";
        /** submitted certifications awaiting the operator: "card", "cert", "degree" */
        public List<String> pending = new ArrayList<>();
        public String tName = "", tCard = "", tCardPic_1 = "", tCardPic_2 = "", tCardPic_3 = "";
        public String tCertPic_1 = "", tCertPic_2 = "", tSchool = "", tSubject = "", tTAge = "";
        public String tDegreePic_1 = "", tDegreePic_2 = "", tDegreeNO = "";
        public List<Exp> exps = new ArrayList<>();
        public List<Comment> comments = new ArrayList<>();
    }

    public static class Demand {
        public String qId = "", uid = "", city = "";
        public String area = "", cla = "", day1 = "", day2 = "", day3 = "", day4 = "", day5 = "", day6 = "", day7 = "";
        public String extra = "", grade = "", mark = "", money = "", month = "", otherMark = "", purpose = "", sex = "";
        public String special = "", src = "", km = "", week = "", subject = "";
        /** "0" pending review, "1" published (only these are searched), "2" finished; set by the operator */
        public String pubState = "0", showAddress = "", showTraffic = "", stamp = "";
    }

    /** kind "1": a parent booked teacher tId; kind "2": teacher tId applied to demand qId of parent pId */
    public static class Order {
        public String id = "", kind = "", tId = "", pId = "", qId = "", price = "0", orderNO = "", stamp = "";
        public boolean confirmed, paid, done; // operator's work: confirm, mark paid, complete
        public Demand demand; // copy of the demand fields at booking time
    }

    public static class Banner {
        public String id = "", title = "", pic = "", urlStr = "";
    }

    public static class Help {
        public String id = "", title = "", nContent = "", stamp = "";
    }

    public static class Message {
        public String id = "", uid = "", name = "", mark = "", icon = "", pType = "", urlStr = "", nContent = "";
        public String stampTime = "", stampDate = "";
        public List<String> readBy = new ArrayList<>();
    }

    public static class Feedback {
        public String id = "", type = "", mark = "", src = "", pic = "";
    }

    public List<Teacher> teachers = new ArrayList<>();
    public List<Parent> parents = new ArrayList<>();
    public List<Demand> demands = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Banner> banners = new ArrayList<>();
    public List<Help> helps = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Feedback> feedbacks = new ArrayList<>();
    public Map<String, String> pages = new HashMap<>();   // name -> HTML, served at /page/<name>
    public Map<String, String> codes = new HashMap<>();   // phone -> last SMS code
    public Map<String, byte[]> pics = new HashMap<>();    // uploaded pictures, served at /pics/<name>
    public int seq = 1000;

    static Store load() {
        try (Reader r = new InputStreamReader(Store.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            Store s = new Gson().fromJson(r, Store.class);
            for (Order o : s.orders) if (o.demand == null) o.demand = s.copy(s.demand(o.qId));
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    String nextId() {
        return String.valueOf(++seq);
    }

    Demand copy(Demand d) {
        Gson g = new Gson();
        return d == null ? new Demand() : g.fromJson(g.toJson(d), Demand.class);
    }

    public Teacher teacher(String id) {
        for (Teacher t : teachers) if (t.id.equals(id)) return t;
        return null;
    }

    public Parent parent(String id) {
        for (Parent p : parents) if (p.id.equals(id)) return p;
        return null;
    }

    public Demand demand(String qId) {
        for (Demand d : demands) if (d.qId.equals(qId)) return d;
        return null;
    }

    public Order order(String id) {
        for (Order o : orders) if (o.id.equals(id)) return o;
        return null;
    }

    public Teacher teacherByPhone(String mobile) {
        for (Teacher t : teachers) if (t.mobile.equals(mobile)) return t;
        return null;
    }

    public Parent parentByPhone(String mobile) {
        for (Parent p : parents) if (p.mobile.equals(mobile)) return p;
        return null;
    }

    /** The operator approves a submitted certification: kind "card", "cert" or "degree". */
    public synchronized void approve(String teacherId, String kind) {
        Teacher t = teacher(teacherId);
        t.pending.remove(kind);
        if (kind.equals("card")) t.authCard = "1";
        if (kind.equals("cert")) t.authCert = "1";
        if (kind.equals("degree")) t.authDegree = "1";
    }
}
