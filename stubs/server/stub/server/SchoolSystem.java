/*
 * Part of the stand-in for the app's back end, which cannot be had: the schools of schools.json
 * with their students' timetables. It plays each school's own system too, under
 * <base>school/<code>/ (the School.url the app gets): that page is a login form which, given a
 * student's account, shows the timetable as an HTML table, and captcha?id=<session> draws a new
 * captcha for that session as a PNG. It builds the form JSON the app imports (the shape Gson
 * gives Form, Course and Lesson) from a student's timetable (account, password and captcha) or
 * from the HTML of a timetable page.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class SchoolSystem {
    private static final List<String> DAYS = Arrays.asList("周一", "周二", "周三", "周四", "周五", "周六", "周日");
    private static final Pattern ROW = Pattern.compile("<tr(\\s[^>]*)?>(.*?)</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern CELL = Pattern.compile("<td(\\s[^>]*)?>(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern SECTIONS = Pattern.compile("(\\d+)-(\\d+)");
    private static final Pattern WEEKS = Pattern.compile("\\d+(-\\d+)?[单双]?(,\\d+(-\\d+)?[单双]?)*");
    /** Segments a..g of the digits 0..9, bit 0 = a. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private final JsonArray schools;
    private final Random random = new Random();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    /** school code + "/" + session id -> captcha text. */
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> lastCaptchas = new ConcurrentHashMap<>();

    SchoolSystem(JsonArray schools) {
        this.schools = schools;
    }

    JsonObject school(String code) {
        for (JsonElement element : schools) {
            JsonObject school = element.getAsJsonObject();
            if (school.get("code").getAsString().equals(code)) return school;
        }
        return null;
    }

    String lastCaptcha(String schoolCode) {
        return lastCaptchas.get(schoolCode);
    }

    /** The School list the app reads: name, url, code, type, info, frame. */
    JsonArray list(String baseUrl) {
        JsonArray list = new JsonArray();
        for (JsonElement element : schools) {
            JsonObject school = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("name", school.get("name").getAsString());
            item.addProperty("url", baseUrl + "school/" + school.get("code").getAsString() + "/");
            item.addProperty("code", school.get("code").getAsString());
            item.addProperty("type", school.get("type").getAsInt());
            item.addProperty("info", school.get("info").getAsString());
            item.addProperty("frame", StubServer.string(school, "frame"));
            list.add(item);
        }
        return list;
    }

    JsonObject importByAccount(Map<String, String> params) {
        String code = params.get("code");
        JsonObject school = school(code);
        if (school == null) return StubServer.fail("学校不存在");
        String captcha = captchas.get(code + "/" + params.get("id"));
        if (captcha == null || !captcha.equals(params.get("verify_code"))) return StubServer.fail("验证码错误");
        JsonObject student = student(school, params.get("username"), params.get("password"));
        if (student == null) return StubServer.fail("学号或密码错误");
        return StubServer.ok(form(school, student.getAsJsonArray("lessons")));
    }

    JsonObject importByHtml(Map<String, String> params) {
        JsonObject school = school(params.get("code"));
        if (school == null) return StubServer.fail("学校不存在");
        JsonArray lessons = parseTimetable(params.get("html"));
        if (lessons.size() == 0) return StubServer.fail("未检测到课表");
        return StubServer.ok(form(school, lessons));
    }

    /** The school's own system: path is "<code>/" (the web page) or "<code>/captcha". */
    void serve(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        int slash = path.indexOf('/');
        JsonObject school = slash < 0 ? null : school(path.substring(0, slash));
        String page = slash < 0 ? null : path.substring(slash + 1);
        if (school == null || !(page.isEmpty() || page.equals("captcha"))) {
            StubServer.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (page.equals("captcha")) {
            String text = String.format("%04d", random.nextInt(10000));
            String code = school.get("code").getAsString();
            captchas.put(code + "/" + params.get("id"), text);
            lastCaptchas.put(code, text);
            System.out.println("[stub server] captcha of " + code + " for session " + params.get("id") + ": " + text);
            StubServer.send(ex, 200, "image/png", captchaPng(text));
        } else {
            String username = params.get("username");
            JsonObject student = username == null ? null : student(school, username, params.get("password"));
            String html = student == null ? loginPage(school, username != null) : timetablePage(student);
            StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject student(JsonObject school, String username, String password) {
        for (JsonElement element : school.getAsJsonArray("students")) {
            JsonObject student = element.getAsJsonObject();
            if (student.get("username").getAsString().equals(username)
                    && student.get("password").getAsString().equals(password)) return student;
        }
        return null;
    }

    /**
     * A Form as JSON: form_id, section, name, courses; each course (course_id, color, form_id,
     * subject, teacher, lessons) gathers the lessons with its subject and teacher; each lesson has
     * lesson_id, time ("周一 1-2 节"), address, week (24 flags) and course_id.
     */
    private JsonObject form(JsonObject school, JsonArray lessons) {
        String formId = String.valueOf(ids.incrementAndGet());
        JsonObject form = new JsonObject();
        form.addProperty("form_id", formId);
        form.addProperty("section", school.get("section").getAsInt());
        form.addProperty("name", school.get("name").getAsString());
        JsonArray courses = new JsonArray();
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        for (JsonElement element : lessons) {
            JsonObject source = element.getAsJsonObject();
            String subject = source.get("subject").getAsString();
            String teacher = source.get("teacher").getAsString();
            JsonObject course = byName.get(subject + "\n" + teacher);
            if (course == null) {
                course = new JsonObject();
                course.addProperty("course_id", String.valueOf(ids.incrementAndGet()));
                // Colours 0..9, one per course in turn.
                course.addProperty("color", byName.size() % 10);
                course.addProperty("form_id", formId);
                course.addProperty("subject", subject);
                course.addProperty("teacher", teacher);
                course.add("lessons", new JsonArray());
                byName.put(subject + "\n" + teacher, course);
                courses.add(course);
            }
            JsonObject lesson = new JsonObject();
            lesson.addProperty("lesson_id", String.valueOf(ids.incrementAndGet()));
            lesson.addProperty("time", DAYS.get(source.get("day").getAsInt() - 1) + " "
                    + source.get("begin").getAsInt() + "-" + source.get("end").getAsInt() + " 节");
            lesson.addProperty("address", source.get("address").getAsString());
            lesson.addProperty("week", weekMask(source.get("weeks").getAsString()));
            lesson.addProperty("course_id", course.get("course_id").getAsString());
            course.getAsJsonArray("lessons").add(lesson);
        }
        form.add("courses", courses);
        return form;
    }

    /** "1-8,10-16", "1-15单", "2-16双" -> one '1' or '0' per week 1..24. */
    private static String weekMask(String weeks) {
        char[] mask = "000000000000000000000000".toCharArray();
        for (String part : weeks.split(",")) {
            int parity = part.endsWith("单") ? 1 : part.endsWith("双") ? 0 : -1;
            if (parity >= 0) part = part.substring(0, part.length() - 1);
            String[] ends = part.split("-");
            int from = Integer.parseInt(ends[0]);
            int to = Integer.parseInt(ends[ends.length - 1]);
            for (int week = Math.max(1, from); week <= Math.min(24, to); week++) {
                if (parity < 0 || week % 2 == parity) mask[week - 1] = '1';
            }
        }
        return new String(mask);
    }

    /** Lessons from the rows of a timetable page (课程, 教师, 星期, 节次, 周次, 地点); other rows are skipped. */
    private static JsonArray parseTimetable(String html) {
        JsonArray lessons = new JsonArray();
        if (html == null) return lessons;
        Matcher row = ROW.matcher(html);
        while (row.find()) {
            List<String> cells = new ArrayList<>();
            Matcher cell = CELL.matcher(row.group(2));
            while (cell.find()) cells.add(text(cell.group(2)));
            if (cells.size() != 6) continue;
            int day = DAYS.indexOf(cells.get(2)) + 1;
            Matcher sections = SECTIONS.matcher(cells.get(3));
            if (day == 0 || !sections.matches() || !WEEKS.matcher(cells.get(4)).matches()) continue;
            JsonObject lesson = new JsonObject();
            lesson.addProperty("subject", cells.get(0));
            lesson.addProperty("teacher", cells.get(1));
            lesson.addProperty("day", day);
            lesson.addProperty("begin", Integer.parseInt(sections.group(1)));
            lesson.addProperty("end", Integer.parseInt(sections.group(2)));
            lesson.addProperty("weeks", cells.get(4));
            lesson.addProperty("address", cells.get(5));
            lessons.add(lesson);
        }
        return lessons;
    }

    private static String text(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String loginPage(JsonObject school, boolean failed) {
        String name = escape(school.get("name").getAsString());
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + " 教务系统</title></head><body>"
                + "<h3>" + name + " 教务系统</h3>"
                + (failed ? "<p style=\"color:red\">学号或密码错误</p>" : "")
                + "<form method=\"post\" action=\"\">"
                + "<p>学号 <input name=\"username\"></p>"
                + "<p>密码 <input name=\"password\" type=\"password\"></p>"
                + "<p><input type=\"submit\" value=\"登录\"></p>"
                + "</form></body></html>";
    }

    private static String timetablePage(JsonObject student) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>学生课表</title></head><body>");
        html.append("<h3>").append(escape(student.get("name").getAsString())).append(" 的课表</h3>");
        html.append("<table border=\"1\"><tr><th>课程</th><th>教师</th><th>星期</th><th>节次</th><th>周次</th><th>地点</th></tr>");
        for (JsonElement element : student.getAsJsonArray("lessons")) {
            JsonObject lesson = element.getAsJsonObject();
            html.append("<tr>");
            for (String cell : new String[]{
                    lesson.get("subject").getAsString(),
                    lesson.get("teacher").getAsString(),
                    DAYS.get(lesson.get("day").getAsInt() - 1),
                    lesson.get("begin").getAsInt() + "-" + lesson.get("end").getAsInt(),
                    lesson.get("weeks").getAsString(),
                    lesson.get("address").getAsString()}) {
                html.append("<td>").append(escape(cell)).append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    /** The text drawn as seven-segment digits (no font needed), dark on light. */
    private static byte[] captchaPng(String text) throws IOException {
        BufferedImage image = new BufferedImage(8 + 20 * text.length(), 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF0F0F0));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x1A237E));
        for (int i = 0; i < text.length(); i++) {
            int x = 8 + 20 * i;
            int y = 6;
            int bits = SEGMENTS[text.charAt(i) - '0'];
            if ((bits & 0x01) != 0) g.fillRect(x, y, 12, 3);            // a
            if ((bits & 0x02) != 0) g.fillRect(x + 9, y, 3, 15);        // b
            if ((bits & 0x04) != 0) g.fillRect(x + 9, y + 13, 3, 15);   // c
            if ((bits & 0x08) != 0) g.fillRect(x, y + 25, 12, 3);       // d
            if ((bits & 0x10) != 0) g.fillRect(x, y + 13, 3, 15);       // e
            if ((bits & 0x20) != 0) g.fillRect(x, y, 3, 15);            // f
            if ((bits & 0x40) != 0) g.fillRect(x, y + 12, 12, 3);       // g
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
