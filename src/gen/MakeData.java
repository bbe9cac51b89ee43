// Writes every resource the game reads into src/main/resources (see shared/formats.md).
// Run from the repo root: java src/gen/MakeData.java   (deterministic: same bytes every run)
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeData {
    static final Path OUT = Paths.get("src/main/resources");

    // ---------------------------------------------------------------- helpers
    /** Big-endian byte writer (DataOutputStream over a ByteArrayOutputStream). */
    static class W {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(b);
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so negative values are stored as
         * two's complement. s8(-1) writes 0xFF and s16(-1) writes 0xFF 0xFF, which is how the
         * tables spell "none" and the chunk end marker.
         */
        W s8(int... v)  { for (int x : v) b.write(x); return this; }
        W s16(int... v) { for (int x : v) { b.write(x >> 8); b.write(x); } return this; }
        W s24(int... v) { for (int x : v) { b.write(x >> 16); b.write(x >> 8); b.write(x); } return this; }
        /**
         * The value is written as two big-endian s16 halves, high half first: s32(0x00010062)
         * writes 00 01 00 62.
         */
        W s32(int... v) { for (int x : v) { s16(x >> 16); s16(x); } return this; }
        W s64(long v)   { s32((int) (v >> 32)); return s32((int) v); }
        W raw(byte[] a) { b.write(a, 0, a.length); return this; }
        W raw(W w)      { return raw(w.bytes()); }
        /**
         * The prefix is only 16 bits, so a body must stay under 65536 bytes. The largest body
         * here, the FT chunk, is 2 + 572 × 13 = 7438 bytes.
         */
        W len(W w)      { return s16(w.size()).raw(w); }   // s16 byte count + body
        /**
         * writeUTF writes a u16 byte count followed by modified UTF-8, and throws
         * UTFDataFormatException above 65535 encoded bytes. d has no buffer of its own, so these
         * bytes reach b in call order with the s8..s64 writes.
         */
        W utf(String s) { try { d.writeUTF(s); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        int size()      { return b.size(); }
        byte[] bytes()  { return b.toByteArray(); }
    }
    static W w() { return new W(); }

    static void save(String name, byte[] data) throws IOException {
        // The leading '/' of every name is dropped so the path resolves under OUT rather than the
        // filesystem root. A name without the slash would lose its first character instead.
        Path p = OUT.resolve(name.substring(1));
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** Flat-colour PNG: cols x rows frames of fw x fh; colour(col,row) picks each frame's RGB (-1 = transparent). */
    interface Col { int at(int c, int r); }
    static void png(String name, int cols, int rows, int fw, int fh, Col col) throws IOException {
        BufferedImage im = new BufferedImage(cols * fw, rows * fh, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < rows * fh; y++)
            for (int x = 0; x < cols * fw; x++) {
                // Integer division maps each pixel to its frame. With fw 24, x 0..23 is column 0
                // and x 24..47 is column 1.
                int c = col.at(x / fw, y / fh);
                // Colour -1 becomes a fully transparent pixel (ARGB 0). Any other value has its
                // alpha forced to 0xFF, so callers pass plain 0xRRGGBB.
                im.setRGB(x, y, c == -1 ? 0 : 0xFF000000 | c);
            }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        save(name, o.toByteArray());
    }
    static Col flat(int rgb) { return (c, r) -> rgb; }

    /** A .lng text table: u16 version, u8 encoding 1 (UTF-16LE), u16 N, (N+1) u16 offsets, strings (all LE). */
    static byte[] lng(String[] t) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int n = t.length, off = 0;
        // The header and offsets are little-endian, unlike every file built with W.
        le16(o, 0); o.write(1); le16(o, n);
        // Offsets count bytes, not chars, because each UTF-16 code unit is 2 bytes. The extra
        // (N+1)th offset is the total length, so string i spans offset[i]..offset[i+1]. For {"ab",
        // null} the offsets are 0, 4, 4.
        for (int i = 0; i <= n; i++) { le16(o, off); if (i < n) off += nz(t[i]).length() * 2; }
        // A null entry from t() is written as a zero-length string, so its two offsets are equal.
        for (String s : t) o.writeBytes(nz(s).getBytes(StandardCharsets.UTF_16LE));
        return o.toByteArray();
    }
    static void le16(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); }
    static String nz(String s) { return s == null ? "" : s; }

    /** Text table builder: t(size, id, text, id, text, ...). */
    static String[] t(int size, Object... kv) {
        String[] a = new String[size];
        // Pairs may come in any order. An id that is not listed stays null, and an id >= size
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) a[(Integer) kv[i]] = (String) kv[i + 1];
        return a;
    }

    /**
     * A text id carries the table number in bits 16 and up and the string index in the low 16
     * bits, so GAME | 98 is 0x10062. Asm.txt writes ids in 24 bits, so table numbers must stay
     * below 256.
     */
    static final int MAIN = 0, GAME = 1 << 16, HELP = 2 << 16, SMALL = 4 << 16, STORY = 5 << 16, TUT = 6 << 16;

    public static void main(String[] a) throws IOException {
        splash();
        graphics();
        sounds();
        texts();
        menus();
        moreGames();
        tables();
        objects();
        maps();
        dungeons();
        System.out.println("resources written to " + OUT);
    }

    // ---------------------------------------------------------------- 1. splash and logos
    static void splash() throws IOException {
        png("/s0.png", 1, 1, 120, 60, flat(0x3060C0));        // start-up splash (load 0)
        png("/logo/1.png", 1, 1, 240, 20, flat(0x606060));    // exit screen, bottom (soft-key labels)
        png("/logo/2.png", 1, 1, 120, 20, flat(0x808080));    // exit confirmation (state 40), bottom centre
        png("/logo/last.png", 1, 1, 120, 80, flat(0x3060C0)); // exit screen, centre
    }

    // ---------------------------------------------------------------- 2/3. /gt, /c, /f and /NNN.png
    static final int NSPR = 224;
    static final W IT = w();      // sprite entries
    static int itCount = 0;

    /** Plain sprite id with its own PNG /NNN.png: grid cols x rows of fw x fh, anchor align. */
    static void spr(int id, int cols, int rows, int fw, int fh, int align, Col col) throws IOException {
        while (itCount < id) alias(0);
        // cols << 4 | rows packs the grid into one byte, so cols and rows are each at most 15 (the
        // 15x12 tilesets give 0xFC). A plain entry is 10 bytes long.
        IT.s8(0, 0, cols << 4 | rows, align).s16(0, 0, 0xFFFF);   // lb, fmt png, cr, align, offX, offY, flags (always kept)
        png(String.format("/%03d.png", id), cols, rows, fw, fh, col);
        itCount++;
    }
    static void spr(int id, int cols, int rows, int fw, int fh, int align, int rgb) throws IOException {
        spr(id, cols, rows, fw, fh, align, flat(rgb));
    }
    /** Alias entry: shares an earlier plain sprite's image and grid. */
    static void alias(int src) { IT.s8(2).s16(src); itCount++; }
    /**
     * Both ends are inclusive, and any gap before `from` becomes aliases of sprite 0.
     */
    static void aliasRange(int from, int to, int src) { while (itCount < from) alias(0); for (int i = from; i <= to; i++) alias(src); }

    // sprite ids used by the data
    static final int TS_FLOOR = 0, TS_WALL = 1, MISC = 9, PLAYER = 10, NPC = 11, ENEMY = 12, CHEST = 13,
            STATION = 14, DOOR = 15, PILE = 16, SHADOW = 17, WATCHER = 18, ICONS = 20, PROJ = 21;

    static void graphics() throws IOException {
        // The anchors use the same bit scheme as 17 = TOP|HCENTER, 24 = TOP|RIGHT and 33 =
        // BOTTOM|HCENTER further down. 20 is the top bit 16 plus 4, and 36 is the bottom bit 32
        // plus 4.
        final int TL = 20, CENTER = 3, BL = 36;
        // tilesets (24x24 frames, 15x12): 0 floor (light), 1 wall (brown) with dark fog caps 0x14/0x15
        spr(TS_FLOOR, 15, 12, 24, 24, TL, (c, r) -> (c + r) % 2 == 0 ? 0xB8C8B0 : 0xA8BCA0);
        // The fog caps are frames 0x14 and 0x15 because a frame id is row << 4 | col, here row 1,
        // columns 4 and 5.
        spr(TS_WALL, 15, 12, 24, 24, TL, (c, r) -> r == 1 && (c == 4 || c == 5) ? 0x101010 : 0x804820);
        aliasRange(2, 8, TS_FLOOR);                                // tilesets 2-8 unused
        spr(MISC, 15, 12, 16, 16, CENTER, 0xFF00FF);              // anything not listed: magenta
        spr(PLAYER, 8, 4, 16, 24, 0, 0x2050FF);                   // models (frames: col = anim id & 15)
        spr(NPC, 8, 4, 16, 24, 0, 0x20C040);
        spr(ENEMY, 8, 4, 16, 24, 0, 0xE02020);
        spr(CHEST, 8, 4, 20, 16, 0, 0xE08000);
        spr(STATION, 8, 4, 20, 28, 0, 0x00C0C0);
        spr(DOOR, 8, 4, 24, 24, CENTER, 0x606000);
        spr(PILE, 8, 4, 12, 12, 0, 0xFFE000);
        spr(SHADOW, 1, 1, 16, 6, CENTER, 0x303030);              // drawn whole (model h4)
        spr(WATCHER, 8, 4, 16, 24, 0, 0xA040E0);
        aliasRange(19, 19, MISC);
        spr(ICONS, 8, 2, 16, 16, CENTER, (c, r) -> new int[]{0xFF4040, 0xFFD000, 0xA060FF, 0x40A0FF}[c % 4]); // item icons: 0 potion, 1 key, 2 scroll
        spr(PROJ, 8, 4, 6, 6, 0, 0xFFFF80);                      // projectile / bullet
        aliasRange(22, 109, MISC);
        spr(110, 8, 4, 16, 12, 0, 0x800000);                     // blood decal
        aliasRange(111, 140, MISC);
        spr(141, 15, 12, 16, 16, 0, 0xFFA040);                   // debris and effects 141-158 (anims 280-304)
        aliasRange(142, 158, 141);
        spr(159, 1, 1, 8, 4, CENTER, 0x303030);                  // projectile shadow (drawn whole)
        // --- UI (menus) ---
        spr(160, 8, 1, 16, 16, BL, (c, r) -> new int[]{0xE04040, 0x40C040, 0xE0C040, 0x808080, 0x808080, 0xFFFFFF, 0xFFFFFF, 0x808080}[c]); // soft keys: 0 cancel, 1 OK, 2 back, 5/6 arrows
        spr(161, 1, 1, 96, 20, 17, 0x304080);                    // menu header (drawn whole, TOP|HCENTER)
        spr(162, 1, 1, 16, 16, TL, 0x102040);                    // header tiles
        spr(163, 1, 1, 16, 16, TL, 0x142848);
        spr(164, 1, 1, 16, 16, TL, 0x183050);
        spr(165, 1, 1, 16, 4, TL, 0x5070B0);                     // horizontal border (drawn whole)
        spr(166, 1, 1, 6, 6, 0, 0x5070B0);                       // corner
        spr(167, 1, 1, 4, 16, 0, 0x5070B0);                      // side border
        spr(168, 1, 1, 6, 18, 0, 0x5070B0);                      // footer corner
        spr(169, 1, 1, 8, 16, TL, 0x203050);                     // background strip (textures 526/527)
        spr(170, 1, 3, 8, 20, TL, 0x4060A0);                     // item buttons 1x3
        aliasRange(171, 173, 170);
        spr(174, 3, 12, 8, 8, TL, (c, r) -> c == 1 && r % 3 == 1 ? (r / 3 % 2 == 1 ? 0x207020 : 0x304070) : r >= 6 ? 0xFFFF00 : 0x6080C0); // check box / radio 3x12: rows 0-2 off, 3-5 on (green), 6-11 the same focused
        spr(175, 3, 3, 8, 8, TL, 0x405080);                      // dialog nine-slice
        spr(176, 1, 1, 60, 10, TL, 0x40C040);                    // HUD: health / stamina
        spr(177, 1, 1, 60, 10, TL, 0x4040C0);
        spr(178, 1, 1, 20, 20, 24, 0xC0C040);                    // HUD weapon box (TOP|RIGHT)
        spr(179, 1, 1, 40, 12, 33, 0x80C0C0);                    // HUD bottom (BOTTOM|HCENTER)
        spr(180, 11, 1, 6, 8, TL, 0xFFFFFF);                     // digits 0-9 and '-'
        spr(181, 1, 1, 16, 16, TL, 0xFF00FF);
        spr(182, 1, 1, 4, 16, TL, 0x8080A0);                     // quick grid frame pieces (drawn whole)
        spr(183, 1, 1, 8, 8, TL, 0x8080A0);
        spr(184, 1, 1, 4, 16, TL, 0x8080A0);
        spr(185, 1, 1, 8, 8, TL, 0x8080A0);
        spr(186, 1, 1, 16, 4, TL, 0x8080A0);
        spr(187, 1, 1, 40, 8, 17, 0xA0A0C0);
        spr(188, 2, 1, 24, 24, CENTER, (c, r) -> c == 0 ? 0x404060 : 0xC0C0FF); // grid cell / cursor
        spr(189, 8, 2, 20, 20, CENTER, (c, r) -> c == 0 ? 0xFFFFFF : 0xFF8040);  // spell icons: 0 fist, 1 gun
        spr(190, 1, 1, 16, 16, TL, 0xFF00FF);
        spr(191, 1, 1, 8, 8, 0, 0xFFFF00);                       // UI marker (cursor)
        aliasRange(192, 211, MISC);
        spr(212, 1, 1, 16, 16, TL, 0x806040);                    // style-8 page frame
        spr(213, 1, 1, 16, 16, TL, 0x806040);
        spr(214, 1, 1, 16, 16, TL, 0x806040);
        spr(215, 1, 1, 16, 16, TL, 0x806040);
        spr(216, 1, 1, 8, 16, TL, 0x806040);
        spr(217, 1, 1, 8, 16, TL, 0x806040);
        spr(218, 11, 1, 6, 8, TL, 0xFFFF80);                     // digits (minigame)
        spr(219, 8, 1, 16, 16, BL, (c, r) -> new int[]{0xE04040, 0x40C040, 0xE0C040, 0x808080, 0xFFFFFF}[Math.min(c, 4)]); // style-8 soft keys
        aliasRange(220, 222, MISC);
        spr(223, 1, 1, 48, 48, TL, 0x3060C0);                    // loading logo
        // The IT chunk states NSPR as its entry count, so the number of entries written must match
        // it exactly.
        if (itCount != NSPR) throw new IllegalStateException("IT count " + itCount);

        // FT textures: 572 entries, all "frame (0,0) of the sprite, no offset"
        W ft = w().s16(572);
        // Each FT entry is 13 bytes: six s16 values and one s8.
        for (int i = 0; i < 572; i++) ft.s16(0, 0, 0, 0, 0, 0).s8(0);
        // AN animations: id < 256 = static frame id (col id&15, row id>>4); 256-279 static frame 0;
        // 280-304 hard-coded effects: frames 0,1,2 then stop (-1)
        W an = w().s16(305);
        for (int i = 0; i < 305; i++) {
            // For i < 256 the frame written is i itself, which addresses column i & 15 and row i
            // >> 4 of the sprite's grid.
            if (i < 256) an.s16(1, -1, i, i);
            else if (i < 280) an.s16(1, -1, i, 0);
            else an.s16(3, 1, -1, 0, 1, 2);
        }
        // The file is a header followed by chunks, each a 16-bit tag, a 16-bit byte count and the
        // body. The final s16(-1) (0xFFFF) ends the chunk list. /c and /f use the same layout.
        W gt = w().s16(0x4754, 0x0501);
        gt.s16(0x4954).len(w().s16(NSPR).raw(IT));
        gt.s16(0x4654).len(ft);
        gt.s16(0x414E).len(an);
        save("/gt", gt.s16(-1).bytes());

        // CO colours (index: use)
        int[] co = new int[40];
        co[0] = 0x000000;                  // splash background
        co[5] = 0xFFFFFF; co[6] = 0x000000; // button text / border
        co[7] = 0xFFFF00; co[8] = 0x000000; // focused button text / border
        co[9] = 0x102040;                  // menu background
        co[10] = 0x203060;                 // nine-slice centre
        co[11] = 0xFFFFFF;
        co[12] = 0xFFE080; co[13] = 0x402000; // title text / border
        co[14] = 0xFFFFFF; co[15] = 0xC0C0C0; co[16] = 0x909090; // text / - / disabled text
        co[17] = 0xFFFFFF; co[18] = 0x808080; co[19] = 0xFF4040; co[20] = 0x40FF40; co[21] = 0x4040FF;
        co[22] = 0x404040; co[23] = 0x40C040; co[24] = 0xFFFFFF; co[25] = 0x000000; co[26] = 0xFFFF00; // slider
        co[27] = 0xFFFFFF; co[28] = 0xFFFFFF; co[29] = 0xFFFFFF;
        co[30] = 0xFFFF00; co[31] = 0x806000; // pick-up text
        co[32] = 0xF0E0C0;                 // style-8 page background
        co[33] = 0x402000;                 // font-2 text (on the page)
        co[34] = 0xFFFFFF; co[35] = 0x000000; co[36] = 0xFF8000;
        // Indices not set above stay 0 (black). Each colour is written as 32 bits with a zero top
        // byte.
        W cob = w().s16(co.length); for (int c : co) cob.s32(c);
        save("/c", w().s16(0x4754, 0x0501).s16(0x434F).len(cob).s16(-1).bytes());
        // FN fonts: 0 default, 1 small, 2 bold
        W fn = w().s16(3).s8(-1, 0, 0, 0, -1).s8(8, 0, 0, 0, -1).s8(1, 0, 0, 0, -1);
        save("/f", w().s16(0x4754, 0x0501).s16(0x464E).len(fn).s16(-1).bytes());
    }

    // ---------------------------------------------------------------- 4. /st and MIDI files
    static final int S_MENU = 1, S_MAP = 2, S_ENTRY = 3, S_ALERT = 4, S_HURT = 5, S_DIE = 6, S_HIT = 7,
            S_PICKUP = 8, S_USE = 9, S_DOOR = 10, S_SHOT = 11, S_CHEST = 12, S_PREVIEW = 21;

    static void sounds() throws IOException {
        W st = w().s16(34);
        for (int i = 0; i < 34; i++) {
            // Ids 0 and 1 both fall into group 1 because the test is <=.
            int group = i <= S_MENU ? 1 : i == S_MAP ? 2 : i == S_ENTRY ? 3 : -1;
            int prio = i == 14 || i == 15 || i == 19 || i == 20 || i == 29 || i == 30 ? 3 : i >= S_HURT && i <= S_HIT ? 2 : 1;
            // Each entry is 11 bytes: five single bytes, a 32-bit zero and two more bytes.
            if (group > 0) st.s8(0x09, 1, 0, group, -1).s32(0).s8(4, -1);   // looping music, music volume
            else st.s8(0x01, 1, prio, -1, -1).s32(0).s8(5, -1);             // effect, sfx volume
        }
        save("/st", st.bytes());
        // Ids 0-3 get the six-note tune at 0x60 ticks per note, 3 s in all. Every other id gets
        // one short note at pitch 72 + i % 12, so ids 12 apart share a pitch.
        for (int i = 0; i < 34; i++) save(String.format("/%02d.mid", i), i <= S_ENTRY ? midi(0x60, 60, 64, 67, 72, 67, 64) : midi(0x18, 72 + i % 12));
    }
    /** Format-0 MIDI file: the notes one after another, each `ticks` long (0x60 ticks = 1/2 s). */
    static byte[] midi(int ticks, int... notes) {
        W trk = w();
        // MIDI delta times are variable-length numbers, written here as a single byte, so ticks
        // must stay below 128. Each note takes 8 bytes: a note-on at velocity 0x60, then a
        // note-off `ticks` later.
        for (int n : notes) trk.s8(0, 0x90, n, 0x60, ticks, 0x80, n, 0x40);
        // This is the end-of-track meta event, which a MIDI track must end with.
        trk.s8(0, 0xFF, 0x2F, 0);
        // The header chunk has length 6, format 0, one track and 0x60 ticks per quarter note. At
        // the default MIDI tempo of 120 beats per minute a quarter note lasts half a second.
        return w().s32(0x4D546864, 6).s16(0, 1, 0x60).s32(0x4D54726B, trk.size()).raw(trk).bytes();
    }
    // sound ids: 0 "sound on" and 1 title music (group 1), 2 map music (group 2 = environment bit 2),
    // 3 entrance music (group 3), 4-12 effects (see constants), 14/15 boss, 19/20 bombs, 21 slider preview,
    // 29 explosion, 30 alarm wave, 33 station opens; all others are plain effects.
    // priority: music 0, effects 1, hurt/die/hit 2, boss/bombs/explosion/alarm 3.

    // ---------------------------------------------------------------- 5. /ldf and .lng
    static void texts() throws IOException {
        save("/ldf", w().s8(0, 1, 2, 'C', 'N').bytes());
        String[] main = t(80,
                0, "疯狂诊所", 1, "0键", 2, "1键", 3, "2键", 4, "3键", 5, "4键", 6, "5键", 7, "6键", 8, "7键",
                9, "8键", 10, "9键", 11, "#键", 12, "*键", 13, "确定", 14, "取消", 15, "返回",
                19, "物品", 20, "武器", 23, "自动存档", 24, "手动存档", 25, "更多游戏", 27, "覆盖已有存档？",
                33, "载入中…", 36, "已保存", 37, "退出前保存游戏？", 48, "暂停", 49, "按任意键继续",
                50, "故事模式", 51, "随机地牢", 52, "读取游戏", 53, "选项", 54, "帮助", 55, "退出",
                56, "音乐音量", 57, "关于", 58, "音效音量", 59, "振动", 60, "显示提示", 61, "继续游戏",
                62, "保存游戏", 63, "角色状态", 64, "主菜单", 65, "保存并退出", 66, "请选择存档",
                67, "确定要退出吗？", 68, "你倒下了", 69, "菜单", 70, "按键说明");
        String[] game = t(113,
                0, "生命", 1, "体力", 2, "经验", 3, "等级", 4, "金币", 5, "物品",
                6, "结束本轮", 7, "打开{name}门", 8, "资料", 9, "地图信息", 10, "解锁", 11, "特殊",
                12, "离开", 13, "恭喜通关！诊所又恢复了平静。", 14, "警报解除", 15, "设备启动",
                16, "大厅", 17, "红色", 18, "蓝色", 19, "绿色", 20, "黄色", 21, "白色", 22, "黑色", 23, "紫色",
                24, "橙色", 25, "灰色", 26, "银色", 27, "金色", 28, "青色", 29, "棕色", 30, "粉色", 31, "铜色",
                32, "需要{name}钥匙", 33, "{name}门已打开", 34, "获得", 35, "满了",
                41, "你倒下了！读取存档？", 42, "代价：", 43, "奖励：", 44, "地点：", 45, "训练诊所", 46, "层",
                47, "层", 78, "继续深入吗？",
                85, "力量", 86, "体质", 87, "耐力", 88, "敏捷", 89, "智力", 90, "运气", 91, "医术",
                93, "差", 94, "普通", 95, "良好", 96, "优秀", 97, "已满",
                // data texts (items, spells, abilities, maps, dungeons)
                98, "治疗药水", 99, "红色钥匙", 100, "手枪卷轴", 101, "拳头", 102, "手枪", 103, "警报",
                104, "训练诊所", 105, "地下室", 106, "深层病房", 107, "护士", 108, "病人", 109, "宝箱",
                110, "控制台", 111, "门", 112, "拳击手册");
        String[] help = t(44,
                0, "帮助", 14, "确认键", 15, "*键", 16, "下", 17, "左", 18, "右", 19, "上",
                20, "左软键", 21, "右软键",
                27, "攻击", 30, "交谈", 37, "开门", 36, "开箱", 34, "使用",       // group 0 (fire)
                28, "使用物品", 38, "暂停菜单", 33, "换弹", 43, "快捷物品",
                32, "武器栏", 31, "物品栏", 29, "小地图",
                39, "向上移动", 40, "向下移动", 41, "向左移动", 42, "向右移动", 35, "移动");
        String[] small = t(4, 0, "小", 1, "中", 2, "大", 3, "巨");
        String[] story = t(80,
                0, "地下室", 1, "深层病房", 2, "地下室简介", 3, "深层病房简介",
                23, "训练诊所：熟悉操作的地方。", 24, "地下室：危险的地方。",
                74, "地下室", 75, "深层病房", 76, "生命上限降低", 78, "很久以前……", 79, "全剧终");
        // This fills story 53..73 (7 attributes × 3 levels) only where no text was given, using
        // the attribute names game[85..91]. For attr 1, level 2 it sets story[58] = game[86] +
        // "提升3". Entries from 74 up are not touched.
        for (int attr = 0; attr < 7; attr++)                // 53 + 3*attr + level: attribute upgrade descriptions
            for (int lv = 0; lv < 3; lv++) if (story[53 + 3 * attr + lv] == null) story[53 + 3 * attr + lv] = game[85 + attr] + "提升" + (lv + 1);
        String[] tut = t(16,
                0, "这里是训练诊所。", 1, "找到钥匙，打开红门。", 2, "护士", 3, "欢迎来到诊所！",
                4, "要去地下室吗？", 5, "训练诊所", 6, "小心！前面有病人。", 7, "你感觉更强壮了。",
                8, "恭喜通关！", 9, "门又关上了。", 10, "要去地下室探险吗？", 11, "提示");
        save("/CN.MAIN.lng", lng(main));
        save("/CN.GAME.lng", lng(game));
        save("/CN.HELP.lng", lng(help));
        save("/CN.SMALL.lng", lng(small));
        save("/CN.STORY.lng", lng(story));
        save("/CN.TUTORIAL.lng", lng(tut));
    }

    // ---------------------------------------------------------------- 6. /mt menu states
    /** One menu entry: type then the int slots [3..]. */
    static W e(int type, int... slots) { return w().s8(3 + slots.length, type).s32(slots); }
    /**
     * Style and entry count are single bytes, so a state holds at most 255 entries. States carry
     * no length prefix and are read back to back, each sized by its own entries.
     */
    static W state(int style, W... entries) { W s = w().s8(style, entries.length); for (W x : entries) s.raw(x); return s; }

    static void menus() throws IOException {
        W[] st = new W[48];
        W text = e(101, 66, 1);                                       // filler text item
        // Every state starts as a filler, so all 48 states written to /mt are well formed,
        // including those not set below.
        for (int i = 0; i < 48; i++) st[i] = state(1, text);
        // 0 help: title (text 0 = game title), key help rows (type 104: group, anchor, key map)
        st[0] = state(1, e(103, 0, 1), e(101, 70, 1),
                e(104, 2, 20, 2), e(104, 3, 20, 5), e(104, 4, 20, 3), e(104, 1, 20, 4), e(104, 0, 20, 6),
                e(104, 5, 20, 7), e(104, 6, 20, 8), e(104, 7, 20, 9), e(104, 8, 20, 10), e(104, 9, 20, 21),
                e(104, 10, 20, 22), e(104, 11, 20, 11), e(101, 57, 1));
        // 4 death menu (shown by the death hook): load / main menu
        st[4] = state(3, e(101, 68, 1), e(202, 52, 0x402A, 0), e(202, 64, 12, 0));
        // 38 main menu (more games is inserted at position 1 by code)
        st[38] = state(1, e(202, 50, 3, 1), e(202, 51, 3, 0), e(202, 52, 0x402A, 0), e(202, 53, 0x402B, 0),
                e(202, 54, 14, 0), e(202, 55, 0x4028, 0));
        // 40 exit confirmation (painted by HG): left = exit, right = cancel; style 1 keeps menu 38 framed after cancel
        st[40] = state(1, e(101, 67, 1), e(1, 4101, 1), e(2, 4100, 0));
        // 41 in-game pause menu
        st[41] = state(1, e(103, 69, 1), e(202, 61, 4101, 0), e(202, 62, 13, 0), e(202, 63, 0x402F, 0),
                e(202, 53, 0x402B, 0), e(202, 64, 11, 0), e(202, 65, 10, 0));
        // 42 load: code inserts one 203 item per save (slots 5 auto, 4 manual)
        st[42] = state(1, e(101, 66, 1));
        // 43 options: check boxes (204: text, group 0, option, value) and volume sliders (205: min,max,value,option,step,steps)
        st[43] = state(1, e(103, 53, 1), e(204, 59, 0, 9, 0), e(204, 60, 0, 2, 0),
                e(101, 56, 1), e(205, 0, 100, 0, 4, 10, 0), e(101, 58, 1), e(205, 0, 100, 0, 5, 10, 0),
                e(1, 4098, 1), e(2, 4099, 0));
        st[46] = state(8);                                            // station: items built from flags
        st[47] = state(8);                                            // stats: items built in code
        W mt = w().s8(48);
        for (W s : st) mt.raw(s);
        save("/mt", mt.bytes());
    }

    // ---------------------------------------------------------------- 16. more games
    static void moreGames() throws IOException {
        String cfg = "moregames.name=更多游戏\r\n"
                + "moregames.game.1.name=疯狂诊所2\r\nmoregames.game.1.desc=更疯狂的诊所。\r\nmoregames.game.1.link=http://example.com/g1\r\n"
                + "moregames.game.2.name=疯狂医院\r\nmoregames.game.2.desc=一家大医院。\r\nmoregames.game.2.link=http://example.com/g2\r\n";
        // The cfg lines are separated by CRLF. writeUTF adds a u16 length prefix and limits the
        // encoded text to 65535 bytes.
        save("/mi", w().utf(cfg).bytes());
        // 6 frames: 0 open (green), 1 back (red), 2-3 unused, 4 right arrow, 5 left arrow (white)
        png("/mg/softkeyicons.png", 6, 1, 16, 16, (c, r) -> new int[]{0x40C040, 0xE04040, 0x808080, 0x808080, 0xFFFFFF, 0xFFFFFF}[c]);
        png("/mg/game1.png", 1, 1, 48, 48, flat(0xC06020));
        png("/mg/game2.png", 1, 1, 48, 48, flat(0x2060C0));
    }

    // ---------------------------------------------------------------- 7.6 scripts
    /** Tiny script assembler: op(...) appends bytes, jump targets by label (u16 offset in the script). */
    static class Asm {
        final W code = w(); final Map<String, Integer> labels = new HashMap<>(); final Map<Integer, String> fix = new LinkedHashMap<>();
        Asm op(int... b) { code.s8(b); return this; }
        /**
         * Each id takes 24 bits, so TUT | 2 is written as 06 00 02.
         */
        Asm txt(int op, int... ids) { code.s8(op).s24(ids); return this; }        // 0x51/0x52/0x53 with u24 text ids
        /**
         * A zero placeholder is written and its position remembered, and bytes() later writes the
         * label's offset there. This is why labels may be defined after the jump that uses them.
         */
        Asm jump(int op, String label) { code.s8(op); fix.put(code.size(), label); code.s16(0); return this; }
        Asm label(String l) { labels.put(l, code.size()); return this; }
        /**
         * Offsets are patched big-endian into a fresh copy, so bytes() can be called more than
         * once. A label passed to jump but never defined makes labels.get return null, and the
         * unboxing throws NullPointerException.
         */
        byte[] bytes() { byte[] b = code.bytes(); fix.forEach((at, l) -> { int t = labels.get(l); b[at] = (byte) (t >> 8); b[at + 1] = (byte) t; }); return b; }
    }
    static Asm asm() { return new Asm(); }

    // script ids
    static final int SC_NPC = 0, SC_TRIGGER = 1, SC_POTION = 2, SC_DEEPER = 3, SC_ENDING = 4, SC_DOORCLOSE = 5, SC_MAPSTART = 6;
    /**
     * Cell (2,2) covers x 8..14 and y 9..15. x 14 is its east edge and y 12 is the middle of that
     * edge, where the doorway gap is left.
     */
    static final int DOOR_X = 14, DOOR_Y = 12;     // locked door on map 0 (key region 1)

    static byte[][] scripts() {
        // The array position is the script id, so entries must stay in the order of the SC_
        // constants.
        return new byte[][]{
            // 0: NPC talk (def 0 event 1): greeting once (bit flag 5), then "go to the basement?"
            //    yes: cutscene with camera pan (relative to camera), then random dungeon 0; no: the NPC walks to (4,5)
            asm().op(0x0A, 5).jump(0x18, "ask")
                 .txt(0x51, TUT | 2, TUT | 3).op(0x04, 1, 0x0B, 5)
                 .label("ask").txt(0x52, TUT | 2, TUT | 10).jump(0x19, "no")
                 .op(0x81, 0x55, 0, 4, 32, 0x21, 10, 0x82, 0x62, 0).jump(0x17, "end")
                 .label("no").op(0x79, 1, 0, 0x78, 1, 4, 5)
                 .label("end").bytes(),
            // 1: touch trigger at (5,10), runs once: cutscene, player walks to (5,12); attribute 0 += 1,
            //    health += 10, timed effect 1 (+speed) for 10 s, message
            asm().op(0x1A, 0x81).txt(0x51, TUT | 11, TUT | 6).op(0x78, 0, 5, 12, 0x82)
                 .op(0x04, 0, 0x71, 0, 0x04, 1, 0x11, 1, 0x04, 0, 0x72, 0)
                 .op(0x73, 0, 0x04, 10, 0x11, 1, 0x74, 0)
                 .op(0x7B, 1, 0, 10).txt(0x51, TUT | 11, TUT | 7).bytes(),
            // 2: item 0 (potion) used: health += 20
            asm().op(0x73, 0, 0x04, 20, 0x11, 1, 0x74, 0).bytes(),
            // 3: dungeon exit trigger: "go deeper?" (yes = command 20, next floor)
            asm().op(0x63).bytes(),
            // 4: ending trigger at (23,24): cutscene with camera pan to tile (23,21), stats + ending text,
            //    then (after the stats page is closed) unlock the next difficulty step and open the main menu
            asm().op(0x1A, 0x81, 0x54, 23, 21, 32, 0x21, 10, 0x82, 0x83, 0x21, 1, 0x5F, 0).bytes(),
            // 5: trigger behind the locked door at (16,12): close the door again, message, runs once
            asm().op(0x91, DOOR_X, DOOR_Y).txt(0x51, TUT | 11, TUT | 9).op(0x1A).bytes(),
            // 6: map 0 start script: info message
            asm().txt(0x51, TUT | 11, TUT | 0).bytes(),
        };
    }

    // ---------------------------------------------------------------- 7. /dt
    static final int IT_POTION = 0, IT_KEY = 1, IT_SCROLL = 2, IT_FIST = 17;
    static final int SP_FIST = 0, SP_GUN = 1;

    static void tables() throws IOException {
        W dt = w();
        // Each section begins with s16 0 followed by its row count.
        dt.s16(0, 0);                                    // A: skill tables (marker, 0 rows)
        // B: abilities (34 bytes): hotkey, name, desc, icon frame/sprite, sound, category, target, 6 unused,
        //    wind-up ms, 2 unused, unused, cooldown s, range, 2 AI weights
        dt.s16(0, 1);
        // The ability record must total 34 bytes: 2 + 8 + 4 + 9 + 2 + 2 + 4 + 3.
        dt.s16(0).s32(GAME | 103, 0).s16(0, ICONS).s8(-1, 1, 7, 0, 0, 0, 0, 0, 0).s16(500).s8(0, 0).s16(0, 10).s8(6, 50, 50); // 0 alarm wave (watchers, model 19)
        // C: items: no keys; 1 category {pick-up sound, use sound}; items (32 bytes)
        dt.s16(0).s16(1).s24(0).s8(S_PICKUP, 0, S_USE, 0);
        // There are 18 items: 0-2, the fourteen keys 3-16 and the manual at 17. An item's position
        // is its id, which IT_FIST = 17 relies on.
        dt.s16(0, 18);
        item(dt, GAME | 98, 0, 0, 0, 0x19, SC_POTION);   // 0 healing potion: quick cell 0, stack + quick grid + consumed, script 2
        item(dt, GAME | 99, 1, -1, 2, 0, 1);             // 1 red key: kind 2, opens doors with key 1
        item(dt, GAME | 100, 2, -1, 5, 0, SP_GUN);       // 2 pistol scroll: kind 5, learns spell 1
        // + binds tighter than |, so the name is GAME | (16 + k), colour texts 18..31. Key k
        // becomes item k + 1, and its param k is the region it opens.
        for (int k = 2; k < 16; k++) item(dt, GAME | 16 + k, 1, -1, 2, 0, k);   // 3-16: keys of dungeon regions 2-15 (named by colour)
        item(dt, GAME | 112, 3, -1, 5, 0, SP_FIST);      // 17 boxing manual: kind 5, learns spell 0 (fist)
        // D: spells (22 bytes): name, icon frame (sprite 189), type, -, action ms, element, dmg min/max,
        //    range min/max, projectile speed, charges, reload ms, weapon-part source, sound
        dt.s16(0, 2);
        // Each spell record is 22 bytes: 4 + 2 + 2 + 2 + 7 + 4 + 1.
        dt.s32(GAME | 101).s16(0).s8(0, 0).s16(600).s8(0, 1, 3, 0, 1, 0, 0).s16(0, 0).s8(S_HIT);      // 0 fist: melee, unlimited (600 ms: the enemy model 3 releases 500 ms into it)
        dt.s32(GAME | 102).s16(1).s8(2, 0).s16(300).s8(1, 2, 4, 0, 6, 192, 6).s16(1000, 0).s8(S_SHOT);  // 1 pistol: projectile (speed in 1/16 px per frame: half a tile), clip 6, reload 1 s
        // E: models: 7 shorts (sprite, -, anim, kept sprite, shadow, hit sprite, hit anim), 9 bytes (box x,y,w,h,
        //    alert, 2 preload, hurt, death/open sound), parts, rules
        dt.s16(0, 20);
        model(dt, -1, -1, -8, -8, 16, 16, -1, -1, -1);               // 0 fallback
        model(dt, PLAYER, SHADOW, -8, -8, 16, 16, -1, S_HURT, S_DIE); // 1 player
        model(dt, NPC, SHADOW, -8, -8, 16, 16, -1, -1, -1);          // 2 NPC
        model(dt, ENEMY, SHADOW, -8, -8, 16, 16, S_ALERT, S_HURT, S_DIE); // 3 enemy
        model(dt, CHEST, -1, -10, -8, 20, 16, -1, -1, S_CHEST);       // 4 chest
        model(dt, STATION, -1, -10, -10, 20, 20, -1, -1, -1);         // 5 station
        // 6 door: one fixed part (layer 15, all facings); rule 1: closed modes (8, 24 -> bit 8) show frame 0,
        //   rule 2: any other mode hides the part (open door)
        dt.s16(-1, 0, -1, -1, -1, -1, -1).s8(-12, -12, 24, 24, -1, -1, -1, -1, S_DOOR);
        dt.s8(1).s16(0xFF00).s16(16).s8(2)
          .s16(15, 0x0100, 0, 0, 0, 0).s8(1).s16(DOOR)
          .s16(15, 0xFEFF, -1, -1, -1, -1).s8(1).s16(DOOR);
        model(dt, PILE, -1, -6, -6, 12, 12, -1, -1, -1);              // 7 loot piles
        for (int m = 8; m < 19; m++) model(dt, -1, -1, 0, 0, 0, 0, -1, -1, -1); // 8-18 unused
        model(dt, WATCHER, SHADOW, -8, -8, 16, 16, S_ALERT, S_HURT, S_DIE); // 19 watcher (alarm waves, "end round")
        // F: scripts
        byte[][] sc = scripts();
        dt.s16(0, sc.length);
        for (byte[] s : sc) dt.s16(s.length).raw(s);
        save("/dt", dt.bytes());
    }
    static void item(W dt, int name, int icon, int quickCell, int kind, int attrBits, int param) {
        dt.s32(name, 0);
        // The item record totals 32 bytes: 8 + 4 × 4 + 2 + 4 + 2.
        for (int i = 0; i < 4; i++) dt.s16(ICONS, icon);   // grid icon, pile look, 2 HUD icons: sprite 20, frame = icon
        dt.s16(0).s8(quickCell, kind, 0, attrBits).s16(param);
    }
    static void model(W dt, int sprite, int shadow, int bx, int by, int bw, int bh, int alert, int hurt, int death) {
        // A model without a sprite also gets anim -1. Sound arguments of -1 are stored as 0xFF.
        dt.s16(sprite, 0, sprite == -1 ? -1 : 0, -1, shadow, -1, -1)
          .s8(bx, by, bw, bh, alert, -1, -1, hurt, death)
          .s8(0).s16(0).s8(0);                            // no parts, no rules
    }

    // ---------------------------------------------------------------- 8. /do object definitions
    static final int D_NPC = 0, D_ENEMY = 1, D_CHEST = 2, D_STATION = 3, D_SCROLL = 4, D_KEY = 5, D_FIST = 6, D_PATIENT = 7, D_WATCHER = 8;

    static W rec(int type, W body) { return w().s16(type).len(body); }
    /**
     * A definition is its class byte, its records, and an s16 -1 end marker.
     */
    static W def(int cls, W... recs) { W d = w().s8(cls); for (W r : recs) d.raw(r); return d.s16(-1); }
    static W model(int m, int flags) { return rec(1, w().s8(m, flags)); }
    /** Record 2 (units): sight, aggression, cast delay, pause, spell mask; attributes {attr, base, gain}; abilities. */
    static W unit(int sight, int aggr, int pause, int spells, int[] attrs, int[] abil) {
        // Each attribute triple takes 4 bytes (s8, s16, s8) and each ability 5 bytes. attrs must
        // therefore have a length that is a multiple of 3, and abil a multiple of 5.
        W b = w().s8(sight, aggr).s16(0, pause, spells).s16(attrs.length / 3);
        for (int i = 0; i < attrs.length; i += 3) b.s8(attrs[i]).s16(attrs[i + 1]).s8(attrs[i + 2]);
        b.s16(abil.length / 5).s8(abil);
        return rec(2, b.s16(0));                            // no palette entries
    }
    /** Record 3 (loot): xp/level, gold%, gold min/max, category mask; one fixed 100% item; tier thresholds 0. */
    static W loot(int xp, int item) { return rec(3, w().s8(xp, 0, 0, 0).s16(0).s16(1).s8(100).s16(item).s16(0, 0, 0, 0, 0)); }
    /**
     * The arguments are (event, script) byte pairs, so the count written is half the argument
     * count.
     */
    static W events(int... evScript) { return rec(5, w().s16(evScript.length / 2).s8(evScript)); }

    static void objects() throws IOException {
        // The array position is the definition id, so the order must match the D_ constants.
        W[] defs = {
            def(3, model(2, 0x22), unit(0, 0, 0, 0, new int[]{2, 2, 0}, new int[0]), events(1, SC_NPC)),   // 0 NPC (talk: script 0)
            def(2, model(3, 0x74), unit(6, 80, 500, 1 << SP_FIST, new int[]{2, 2, 0}, new int[0]),
                loot(10, IT_POTION)),                                                                      // 1 enemy: fist, drops a potion
            def(4, model(4, 0), loot(0, IT_POTION)),                                                       // 2 chest with a potion
            def(0, model(5, 0x22)),                                                                        // 3 station
            def(7, model(7, 0), loot(0, IT_SCROLL)),                                                       // 4 pistol-scroll pile
            def(7, model(7, 0), loot(0, IT_KEY)),                                                          // 5 key pile
            def(7, model(7, 0), loot(0, IT_FIST)),                                                         // 6 boxing-manual pile
            def(2, model(3, 0x74), unit(6, 80, 500, 1 << SP_FIST, new int[]{2, 2, 0}, new int[0]), loot(10, IT_POTION)), // 7 map-0 enemy: as 1
            def(2, model(19, 0x74), unit(6, 100, 0, 0, new int[]{2, 2, 0}, new int[]{0, 1, 0, 0, 0})),      // 8 watcher: no weapon; on sight the alarm wave
        };
        W d = w().s16(0).s16(0, defs.length);            // no decoration remaps; hdr; definitions
        for (W x : defs) d.len(x);
        save("/do", d.bytes());
    }

    // ---------------------------------------------------------------- 9-11. map objects, layers, /dm
    static W objs(W... o) { W b = w().s16(0, o.length); for (W x : o) b.raw(x); return b; }
    static W start(int x, int y) { return w().s8(1, x, y, 0, 0, 0); }
    static W obj(int x, int y, int def) { return w().s8(3, x, y, 0, 0, 0, def, 100); }
    static W trigger(int x, int y, int script) { return w().s8(5, x, y, 0, -64, -64, 0).s16(128, 128, script); } // one tile, touch
    static W doorE(int x, int y, int model, int key) { return w().s8(7, x, y, 0, 0, 0, model, key, 0); }
    static W doorS(int x, int y, int model, int key) { return w().s8(6, x, y, 0, 0, 0, model, key, 0); }
    static W station(int x, int y, int def, int bits, int timer) { return w().s8(9, x, y, 0, 0, 0, def, bits, timer); }
    /** Environment table: sections {cellW, cellH, padX, padY, -, floor tileset, wall tileset, music bits, sounds hi, lo}. */
    static W env(int[]... sec) {
        W e = w().s16(0, sec.length);
        for (int[] s : sec) e.len(w().s8(s[0], s[1], s[2], s[3], 0, s[4], s[5]).s32(s[6], 0, 0));
        return e;
    }
    /** 3 layers (floor, wall, flags), compression 0. */
    static W layers(short[][] floor, short[][] wall, byte[][] flags) {
        W b = w().s8(3);
        b.s8(0); for (short[] r : floor) for (short v : r) b.s16(v);
        b.s8(0); for (short[] r : wall) for (short v : r) b.s16(v);
        b.s8(0); for (byte[] r : flags) b.s8(toInts(r));
        return b;
    }
    static int[] toInts(byte[] r) { int[] a = new int[r.length]; for (int i = 0; i < r.length; i++) a[i] = r[i]; return a; }

    static void maps() throws IOException {
        final int N = 28;
        short[][] floor = new short[N][N], wall = new short[N][N];
        byte[][] flags = new byte[N][N];
        // The floor alternates tiles 0 and 1 as a checkerboard. A wall value of -1 means no wall,
        // so only setWall places walls.
        for (int y = 0; y < N; y++) for (int x = 0; x < N; x++) { floor[y][x] = (short) ((x + y) % 2); wall[y][x] = -1; }
        // map 0's built-in cell grid (GameMap.loadMap): cell (c,r) spans x 6c-4..6c+2, y 6r-3..6r+3
        int[][] grid = {{0, 4, 4, 0, 0, 0}, {2, 0x20014B, 0x14B, 12, 4, 0}, {2, 0x15A, 0x138, 0x1C1, 0x107, 8},
                        {2, 0x11A, 0x10A, 0x118, 0x103, 8}, {2, 0x12C, 0x186, 0x10C, 0x106, 8}, {0, 1, 1, 1, 1, 0}};
        // Only cells 1..4 of the 6x6 grid are drawn. Each cell spans 7 tiles with a stride of 6,
        // so neighbours share an edge: c = 1 covers x 2..8 and c = 2 covers x 8..14.
        for (int r = 1; r <= 4; r++) for (int c = 1; c <= 4; c++) {
            int cell = grid[r][c], x0 = 6 * c - 4, y0 = 6 * r - 3;
            // A cell with none of bits 8-11 set is solid rock. grid[1][3] = 12 and grid[1][4] = 4
            // therefore fill their whole 7x7 area.
            if ((cell & 0xF00) == 0) { for (int y = y0; y <= y0 + 6; y++) for (int x = x0; x <= x0 + 6; x++) setWall(wall, flags, x, y); continue; } // rock
            for (int d = 0; d < 4; d++) {
                // Bit d marks a wall on side d and bit 4 + d a door there. Side 0 is the top row,
                // 1 the right column, 2 the bottom row and 3 the left column. For example, 0x14B
                // has walls on sides 0, 1 and 3 and a door on side 2.
                boolean w = (cell >> d & 1) != 0, door = (cell >> (4 + d) & 1) != 0;
                // A door bit without a wall bit still draws the whole side as wall, leaving only
                // the middle tile open.
                if (!w && !door) continue;
                for (int i = 0; i <= 6; i++) {
                    if (door && i == 3) continue;       // doorway in the middle of the edge
                    int x = d == 1 ? x0 + 6 : d == 3 ? x0 : x0 + i, y = d == 0 ? y0 : d == 2 ? y0 + 6 : y0 + i;
                    setWall(wall, flags, x, y);
                }
            }
        }
        // Clearing the low 3 bits keeps setWall's bit 8, so these walls still block movement but
        // have height 0.
        for (int y = N - 5; y < N; y++) for (int x = 0; x < N; x++) flags[y][x] &= ~7;   // last 5 rows: walls flat (height 0)
        W objects = objs(
            start(5, 5),                          // player start (cell 1,1 = entrance)
            obj(4, 7, D_NPC),                     // nurse: talk -> script 0
            obj(7, 5, D_SCROLL),                  // pistol-scroll pile (walk over it: learns spell 1)
            obj(3, 5, D_FIST),                    // boxing-manual pile (learns spell 0, the fist)
            obj(7, 8, D_SCROLL),                  // second pistol scroll: a spare clip (reload)
            trigger(5, 10, SC_TRIGGER),           // touch trigger south of the first doorway -> script 1 (once)
            obj(3, 13, D_CHEST),                  // chest with a potion
            obj(5, 18, D_KEY),                    // red key (item 1) on the floor
            station(4, 24, D_STATION, 0x0B, 1),   // station: info, map info, end round; key 1
            obj(11, 16, D_PATIENT),               // enemy (patient)
            doorE(DOOR_X, DOOR_Y, 6, 1),          // door locked with key 1, between cells (2,2) and (3,2)
            doorS(5, 9, 6, 0), doorS(5, 15, 6, 0), doorS(11, 9, 6, 0), doorS(17, 15, 6, 0), doorE(8, 24, 6, 0), // the grid's other doors, unlocked (opening one opens the fog behind it)
            trigger(16, 12, SC_DOORCLOSE),        // behind the door: close it again -> script 5
            trigger(23, 24, SC_ENDING));          // ending -> script 4
        // The map name, s16 1, the start script, and then width and height come before the layers.
        W map0 = w().s32(GAME | 104).s16(1).s8(SC_MAPSTART).s16(N, N).raw(layers(floor, wall, flags)).raw(objects);
        W dm = w().s16(0, 1).len(map0);
        dm.raw(env(new int[]{6, 6, 1, 1, TS_FLOOR, TS_WALL, 1 << 2}));    // section 0: tilesets 0/1, music group 2
        save("/dm", dm.bytes());
    }
    /**
     * Bit 8 marks the tile as blocked, and the low 3 bits hold the height.
     */
    static void setWall(short[][] wall, byte[][] flags, int x, int y) { wall[y][x] = 0; flags[y][x] = 8 | 1; } // blocked, height 1

    // ---------------------------------------------------------------- 12-15. random dungeons
    /** Patch: s16 w, s16 h, u8 3, floor/wall/flag layers (compression 0), object block. */
    static W patch(short[][] floor, short[][] wall, byte[][] flags, W objects) {
        // The width is taken from the first floor row. All three layers must share the same size
        // for the counts to match.
        return w().s16(floor[0].length, floor.length).raw(layers(floor, wall, flags)).raw(objects);
    }
    static short[][] fill(int w, int h, int v) { short[][] a = new short[h][w]; for (short[] r : a) Arrays.fill(r, (short) v); return a; }

    static W dungeon(int name, int levels, int grid, int regions, int script, int mask) {
        W d = w().s32(name).s8(1, 1, 0, levels, grid, grid, grid, grid, 1, 50, 0, 0, 0, regions + 1, 1, 1, 1, 1)  // maze, level 1, random rooms, 1x1 cells
                .s8(1, 1, 1, 0, 0).s8(regions, 1, 1).s16(mask);                                     // costs; locked regions (<= 1: none); config mask
        d.s16(2).s8(0, 0, 0, 0, 99, 1).s8(1, 0, 0, 0, 99, 2);                                        // placed rooms: 0 ENTRANCE, 1 EXIT
        d.s16(2).s8(D_ENEMY, 0, 99, 100, 1, 0, 0).s8(D_ENEMY, 0, 99, 100, 2, 0, 2);                 // spawns: explore; alarm wave only
        // A negative script id writes an empty script list.
        return script < 0 ? d.s16(0) : d.s16(1).s8(0, script);                                       // level 0 start script
    }

    static void dungeons() throws IOException {
        // /dd: dungeon 0 (2 levels), dungeon 1 (reached after the last level of 0), dungeon 2 (cells 6 x 3, config 2:
        // no corner patches: an open floor, drawn with the floor tileset; reached by the level list)
        W dd = w().s16(0, 3).len(dungeon(GAME | 105, 2, 3, 0, -1, 1)).len(dungeon(GAME | 106, 99, 4, 3, -1, 1))   // 1: locked regions, no last floor
                .len(dungeon(GAME | 106, 99, 3, 0, -1, 2));
        dd.raw(env(new int[]{6, 6, 0, 0, TS_FLOOR, TS_WALL, 1 << 2}, new int[]{6, 3, 1, 1, TS_FLOOR, TS_FLOOR, 1 << 2}));
        // 0x7F sets bits 0-6, one bit for each of the attributes 0..6 covered by the upgrade loop
        // in texts().
        save("/dd", dd.s16(0).s16(1).s24(STORY | 76).s16(0x7F).bytes());   // attribute descriptions: none; one cost text (any attribute)

        // /dr rooms (6x6 = 1 cell): edge row/column kept (-1), interior floor with walls cleared (-2)
        short[][] keep = fill(6, 6, -1), inner = fill(6, 6, -1);
        // Only row 0 and column 0 keep -1. Rows and columns 1-5 are cleared to -2.
        for (int y = 1; y < 6; y++) for (int x = 1; x < 6; x++) inner[y][x] = -2;
        byte[][] zero = new byte[6][6];
        W[] rooms = {
            patch(keep, inner, zero, objs(start(3, 3), station(2, 2, D_STATION, 0x0B, 0))),   // 0 entrance: start, locked station (info, map info, end round)
            patch(keep, inner, zero, objs(trigger(3, 3, SC_DEEPER), obj(5, 5, D_WATCHER))), // 1 exit: trigger -> "go deeper?"; watcher
            patch(keep, inner, zero, objs(obj(3, 3, D_CHEST), w().s8(4, 2, 4, 0, 0, 0, D_CHEST),
                    station(4, 2, D_STATION, 0x04, 0))),   // 2 random room: chest; region key goes to the candidate chest or the door station
        };
        int[] roomMask = {0, 0, 3};                                   // rooms 0/1 are loaded because /dd names them
        W dr = w().s16(0, rooms.length);
        for (int i = 0; i < rooms.length; i++)
            dr.len(w().s16(0).s64(0).s16(roomMask[i]).s16(0).raw(rooms[i]));   // flags 0 (doors to corridors), doors anywhere, margins 0
        save("/dr", dr.bytes());

        // /dp0: one 6x6 corner patch per shape (bits 0-3 wall arms N E S W from the corner at tile (3,3),
        // bits 4-7 rock quadrants TL TR BL BR); /dp1, /dp2 empty
        W dp0 = w().s16(0, 256);
        for (int shape = 0; shape < 256; shape++) {
            short[][] floor = new short[6][6], wall = fill(6, 6, -1);
            byte[][] fl = new byte[6][6];
            for (int y = 0; y < 6; y++) for (int x = 0; x < 6; x++) {
                floor[y][x] = (short) ((x + y) % 2);
                // Column 3 and row 3 count as left and top. The TL quadrant is therefore 4x4 (x
                // and y 0..3), and the others are smaller.
                int q = (x <= 3 ? 0 : 1) + (y <= 3 ? 0 : 2);           // quadrant TL TR BL BR
                // For example, shape 0x05 (N and S arms) makes all of column 3 solid, and 0x10
                // fills x 0..3, y 0..3.
                boolean solid = (shape >> (4 + q) & 1) != 0
                        || x == 3 && y <= 3 && (shape & 1) != 0 || y == 3 && x >= 3 && (shape & 2) != 0
                        || x == 3 && y >= 3 && (shape & 4) != 0 || y == 3 && x <= 3 && (shape & 8) != 0;
                // Solid tiles are blocked with height 0 (flag 8), unlike setWall's height 1.
                if (solid) { wall[y][x] = 0; fl[y][x] = 8; }
            }
            dp0.len(w().s8(shape).s16(0).s16(1).raw(patch(floor, wall, fl, objs())));
        }
        save("/dp0", dp0.bytes());
        save("/dp1", w().s16(0, 0).bytes());
        save("/dp2", w().s16(0, 0).bytes());

        // /dpd: 1x1 doorway patches (floor, wall cleared, flags 0) with a door (model 6; a lock region sets its key)
        // for east (1, type 7 facing E) and south (2, type 6 facing S) edges, any region, configs 1 and 2
        W dpd = w().s16(0, 2);
        for (int side = 1; side <= 2; side++)
            dpd.len(w().s16(3).s8(0, side, 0, 0).raw(patch(new short[][]{{0}}, new short[][]{{-2}}, new byte[][]{{0}}, objs(w().s8(8 - side, 0, 0, 0, 0, 0, 6, 0, 0)))));
        save("/dpd", dpd.bytes());
    }

}
