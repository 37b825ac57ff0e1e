#!/usr/bin/env python3
"""Writes the game's resource files under src/main/resources.

The smallest content that lets every job of the game run once: one
isometric map (layer 400 + 400.map) reused by the opening cutscene, the
village scene and the battle; a hero, a companion, an NPC, a pushable box,
chests and one enemy kind. Byte layouts follow the readers (see
/work/shared/DATA.md). Python 3, standard library only.

Ids chosen (all referenced below by name):
  roles     1 hero, 3 companion, 20 NPC (village elder), 512/513/514 enemies
            (one record, base 512), 31488 pushable box, -1/-2/-3 chests
  map       400 (layer + .map), world map layer 396 (picture 2031)
  cutscenes 89 opening, 70 ending (reached behind the story charge point)
  scene     1 (village), battle 1 (stage 0)
  quests    1 (active from newGame, completed by talking to NPC 20),
            2 (given by NPC 20, completed on the trigger tile)
  items     2 (story charge, SMS), 0x1001 herb, 0x1002 iron ore, 0x300F soul,
            0x5000-0x5007 mall/charge items; equipment 0x2001..0x2601, 0x2202
  skills    1 strike (steals gold), 2 heal, 3 learned at level 2; zones 10/11 attack, 20/21 skills, 12/92 items,
            16 level-up, 17 new skill
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- primitives

def b(v):
    return struct.pack('>b', v)


def ub(v):
    return struct.pack('>B', v)


def s(v):
    return struct.pack('>h', v)


def i32(v):
    return struct.pack('>i', v)


def STR(text):
    """GameData.readString: short length, then UTF-16BE chars."""
    return s(len(text)) + text.encode('utf-16-be')


def shorts(xs):
    return b''.join(s(x) for x in xs)


def bshorts(xs):
    """byte count, then shorts."""
    return b(len(xs)) + shorts(xs)


def bbytes(xs):
    """byte count, then bytes."""
    return b(len(xs)) + b''.join(b(x) for x in xs)


def blist(items, each):
    return b(len(items)) + b''.join(each(x) for x in items)


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def pair(idx_name, cont_name, records, head, entry):
    """Writes an index/content pair: records is [(key, bytes)];
    head(n) is the index count, entry(key, offset) one index line."""
    idx, cont = head(len(records)), b''
    for key, data in records:
        idx += entry(key, len(cont))
        cont += data
    write(idx_name, idx)
    write(cont_name, cont)


# ---------------------------------------------------------------- images

PNG_SIG = b'\x89PNG\r\n\x1a\n'


def png(w, h, rgb):
    """A flat-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (PNG_SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def rects_of(w, h, rects):
    rects = rects or [(0, 0, w, h)]
    return s(w) + s(h) + ub(len(rects)) + b''.join(shorts(r) for r in rects) + b(0)


def image(w, h, rgb, rects=None):
    """Type 1: the PNG minus its signature and IEND chunk."""
    body = png(w, h, rgb)[8:-12]
    return b(1) + rects_of(w, h, rects) + i32(len(body)) + body


def palette_image(w, h, colours, rects=None):
    """Type 13: one flat colour per palette, every pixel index 0."""
    body = b(len(colours)) + ub(1) + b''.join(struct.pack('>I', c) for c in colours) + i32(w * h) + bytes(w * h)
    return b(13) + rects_of(w, h, rects) + i32(len(body)) + body


def rows(w, h, n):
    return [(0, y * h, w, h) for y in range(n)]


def cols(w, h, n):
    return [(x * w, 0, w, h) for x in range(n)]


def animation(part, seqs, frames=2, off=(8, 22), duration=150):
    """Type 3: seqs sequences of frames frames, each one part (rect 0 of part)."""
    def frame(k):
        return s(0) + b(1) + s(part) + b(0) + s(0) + s(k % 2) + b(0)
    seq = b(frames) + s(off[0]) + s(off[1]) + b''.join(frame(k) for k in range(frames))
    return b(3) + s(duration) + b(seqs) + seq * seqs


def scene_layer(tileset, w=320, h=240, tile=16):
    """Type 4 with one tile layer (kind 0, every cell tile 0)."""
    r, c = h // tile, w // tile
    return (b(4) + s(w) + s(h) + b(1) + b(1)
            + s(tileset) + s(r) + s(c) + s(tile) + s(tile) + b(0) + bytes(r * c))


def sprite_batch(asset, w=320, h=240):
    """Type 4 with one sprite batch (kind 2) showing one picture at (0,0)."""
    return b(4) + s(w) + s(h) + b(1) + b(2) + s(0) + s(0) + s(1) + s(asset) + b(0) + s(0) + s(0) + b(0)


def iso_map(size=8, half_w=14, half_h=7, off=(160, 60)):
    """/data/<id>.map: square, flat, all walkable, no fixed objects."""
    return (i32(size) + i32(size) + i32(half_w) + i32(half_h) + shorts([0] * size * size)
            + i32(0) + i32(0) + i32(0) + i32(off[0]) + i32(off[1]) + i32(0))


# ---------------------------------------------------------------- ids

HERO, MATE, ELDER, BANDIT, BOX = 1, 3, 20, 512, 31488
MAP, WORLD, TILESET, NODE_ICON, WORLD_PICTURE = 400, 396, 2030, 2020, 2031
SCENE, BATTLE, OPENING, ENDING = 1, 1, 89, 70
HERB, ORE, SOUL, STORY_CHARGE = 0x1001, 0x1002, 0x300F, 2
ANIM_HERO, ANIM_MATE, ANIM_ELDER, ANIM_BANDIT, ANIM_CHEST, ANIM_BOX = 3000, 3001, 3002, 3003, 3004, 3005
PART_EFFECT, PART_QUEST = 2010, 2011
AI_PLAIN = 1


def assets():
    a = {}
    # role animations: 16 sequences (bases 0, 2, 4, 6, 14 + direction/2), one coloured part each
    for anim, part, rgb in ((ANIM_HERO, 2000, (40, 90, 200)), (ANIM_MATE, 2001, (200, 60, 140)),
                            (ANIM_ELDER, 2002, (220, 200, 60)), (ANIM_BANDIT, 2003, (180, 30, 30)),
                            (ANIM_CHEST, 2004, (150, 100, 30)), (ANIM_BOX, 2005, (120, 120, 120))):
        a[part] = image(16, 24, rgb)
        a[anim] = animation(part, 16)
    # effect, marker, cursor, badge and status animations: one 4-frame sequence
    a[PART_EFFECT] = image(8, 8, (255, 255, 255))
    for i in (1, 48, 71, 75, 76, 77, 78, 79, 81, 84, 85, 86, 87, 88, 89, 103, 135, 242,
              243, 244, 245, 246, 249, 250, 251, 252, 280, 281, 283, 284, 363, 403, 425, 464, 511,
              585, 600, 601, 602, 665, 666, 668, 690, 691, 692, 972):
        a[i] = animation(PART_EFFECT, 1, frames=4, off=(4, 8), duration=100)
    # quest markers, red to stand apart from the region markers (425) on the same tiles
    a[PART_QUEST] = image(8, 8, (230, 40, 40))
    for i in (90, 91):
        a[i] = animation(PART_QUEST, 1, frames=4, off=(4, 8), duration=100)
    # plain images, sizes and rects as their callers use them
    a[13] = palette_image(20, 20, [0xff3060c0, 0xffc03030])     # portraits; 14 is palette 1 of 13
    a[19] = image(80, 100, (60, 60, 120), rows(80, 20, 5))      # title menu strip
    a[26] = image(24, 12, (230, 230, 230))                      # title arrows (two halves)
    a[29] = image(8, 8, (90, 160, 60))                          # falling leaves
    a[31] = image(160, 60, (40, 40, 80))                        # loading picture
    a[32] = image(76, 20, (40, 40, 40))                         # soft key bar
    a[49] = image(12, 12, (255, 220, 0))                        # selection corner
    a[100] = image(80, 48, (100, 40, 40), rows(80, 16, 3))      # briefing titles
    a[304] = image(60, 18, (50, 50, 90))                        # name plate
    a[337] = image(240, 180, (20, 40, 80))                      # title background
    a[338] = image(16, 16, (30, 30, 60))                        # dialog / panel tile
    a[365] = image(16, 12, (255, 255, 0))                       # world map cursor
    a[366] = image(120, 20, (60, 40, 20))                       # world map title bar
    a[519] = image(48, 18, (80, 80, 80), cols(24, 18, 2))       # timer
    a[520] = image(72, 10, (200, 200, 200), cols(6, 10, 12))    # timer digits
    a[522] = image(80, 10, (255, 255, 255), cols(8, 10, 10))    # digits, 10 glyphs
    a[523] = palette_image(104, 10, [0xffffffff, 0xffff4040, 0xff40ff40, 0xffffff40],
                           cols(8, 10, 13))                     # digits, 13 glyphs of 8 (width / 12 = 8)
    a[524] = palette_image(96, 10, [0xffffffff, 0xffff4040, 0xff40ff40], cols(8, 10, 12))
    a[525] = image(16, 42, (200, 200, 200), rows(16, 7, 6))     # status icons
    for i in range(740, 757):
        a[i] = image(16, 16, (200, 200, 200))                   # status and equipment icons (BattleScene)
    a[716] = image(33, 252, (70, 70, 110), rows(33, 21, 12))    # buttons
    a[718] = image(11, 9, (220, 60, 60), [(0, 0, 6, 9), (6, 0, 5, 9)])
    a[NODE_ICON] = image(16, 16, (200, 120, 40))
    a[TILESET] = image(16, 16, (70, 130, 60))
    a[MAP] = scene_layer(TILESET)
    a[WORLD_PICTURE] = image(320, 240, (70, 130, 60))
    a[WORLD] = sprite_batch(WORLD_PICTURE)
    for i, data in a.items():
        write('/data/%d.dat' % i, data)
    # index: logical id, file id, palette
    index = [(14, 13, 1)]
    write('/data/index.dat', s(len(index)) + b''.join(s(l) + s(f) + b(p) for l, f, p in index))
    write('/data/%d.map' % MAP, iso_map())


def pngs():
    write('/splogo.png', png(120, 60, (255, 255, 255)))
    write('/logo.png', png(120, 60, (200, 40, 40)))
    write('/yes_no.png', png(34, 15, (240, 240, 240)))
    write('/bHpBack.png', png(42, 9, (0, 0, 0)))
    write('/bHpBar.png', png(40, 5, (220, 30, 30)))


# ---------------------------------------------------------------- /script.sc

def effects(lst):
    """byte e; e x { short type; byte k; k x short }"""
    return blist(lst, lambda e: s(e[0]) + bshorts(e[1]))


def texts(lst):
    return blist(lst, lambda t: b(t[0]) + STR(t[1]))


def item(id, name, price, desc, count, flags, effs):
    return s(id) + STR(name) + s(price) + STR(desc) + i32(count) + s(flags) + effects(effs)


def equip(id, name, desc, bonus, routes=()):
    return (s(id) + STR(name) + s(1) + STR(desc) + i32(100) + effects([bonus])
            + blist(routes, lambda r: s(r[0]) + bshorts(r[1:])))


def skill(id, name, desc, zone, reach, cost_kind, cost, flags, effs, level=1):
    # id, name, desc, type, zone, range info, required level, chance %, cost kind, cost, flags, effects
    return (b(id) + STR(name) + STR(desc) + s(0) + b(zone) + bbytes(reach)
            + b(level) + b(100) + b(cost_kind) + s(cost) + b(flags) + effects(effs))


def quest(id, initial, giver, giver_state, target, target_state, place=(-1, -1)):
    """place: the (scene, region) marked while the quest is active."""
    return shorts([id, initial, giver, giver_state, target, target_state] + list(place))


def program(id, conds, events):
    return b(id) + bshorts(conds) + bshorts(events)


WEAPONS = [0x2201 + 0x20 * k for k in range(8)]     # one per weapon shape


def script():
    items = [
        item(STORY_CHARGE, '开启全部剧情', 0, '开启后续全部剧情。', 4, 0, []),
        item(3, '继续战斗', 0, '继续当前失败的战斗。', 2, 0, []),               # the paid "continue" (buyItem(3, ...))
        item(HERB, '草药', 20, '恢复50点生命。', 20, 92, [(1, [50])]),  # 4 usable on the map, 8 in battle
        item(ORE, '铁矿', 50, '锻造用的材料。', 50, 0, []),
        item(SOUL, '剑魂', 30, '注入兵器，攻击+5。', 30, 0, [(18, [5])]),
        item(0x5000, '金币袋', 0, '获得100金钱。', -10, 0, [(26, [0, 100])]),
        item(0x5001, '草药包', 0, '获得5个草药。', -10, 0, [(24, [HERB, 5])]),
        item(0x5002, '铁矿包', 0, '获得3个铁矿。', -10, 0, [(24, [ORE, 3])]),
        item(0x5004, '大金币袋', 0, '获得1000金钱。', -50, 0, [(26, [0, 1000])]),
        item(0x5005, '幸运抽奖', 0, '随机获得道具。', -20, 0, [(24, [HERB, 1])]),
        item(0x5006, '偷天盗圣', 0, '可以打开上锁的宝箱。', 2, 0, [(41, [])]),
        item(0x5007, '体验奖励', 0, '获得100金钱。', 0, 0, [(26, [0, 100])]),
    ]
    item_texts = [(1, '生命+@'), (24, '获得@ @个'), (26, '金钱+@')]
    equipment = [equip(0x2001, '头巾', '普通的头巾。', (2, [1])),
                 equip(0x2401, '布衣', '普通的布衣。', (2, [3])),
                 equip(0x2601, '草鞋', '普通的草鞋。', (2, [1]))]
    equipment += [equip(w, '兵器%d' % (k + 1), '初始兵器。', (1, [5])) for k, w in enumerate(WEAPONS)]
    equipment.append(equip(0x2202, '铁剑', '锻造出的铁剑。', (1, [10]), [(0x2201, 1), (ORE, 1)]))
    equip_texts = [(1, '攻击+@'), (2, '防御+@')]
    skills = [skill(1, '重击', '150%物理伤害，可能偷得金钱。', 20, [0, 1, 1, 0, 0, 0], 0, 5, 32,
                    [(23, [150]), (25, [0])]),                                             # flags 32: the other side
              skill(2, '治疗', '恢复30点生命。', 21, [0, 0, 2, 0, 0, 0], 1, 5, 16, [(22, [30])]),  # 16: own side
              skill(3, '连斩', '120%物理伤害。', 20, [0, 1, 1, 0, 0, 0], 0, 5, 32, [(23, [120])], level=2)]
    skill_texts = [(22, '恢复生命@'), (23, '@%物理伤害'), (25, '偷取金钱')]
    quests = [quest(1, 0, 0, 0, ELDER, 0),
              quest(2, 1, ELDER, 0, 0, 0, (SCENE, 1))]     # region 1: the trigger tile (6,6)
    programs = [program(1, [1, 2, 2], []),                 # quest 2 active
                program(3, [5, STORY_CHARGE, 4], [8])]      # story charge point: 4 yuan, else ask
    data = (s(len(items)) + b''.join(items) + texts(item_texts)
            + s(len(equipment)) + b''.join(equipment) + texts(equip_texts)
            + s(len(skills)) + b''.join(skills) + texts(skill_texts)
            + b(len(quests)) + b''.join(quests)
            + b(len(programs)) + b''.join(programs))
    write('/script.sc', data)


# ---------------------------------------------------------------- world map, id conversion

def node(id, x, y, title, requirements, action, label):
    return (b(id) + bbytes([]) + bshorts([x, y]) + s(NODE_ICON) + STR(title)
            + b(1) + bshorts(requirements) + b(1) + bshorts(action) + b(1) + STR(label))


def worldmap():
    write('/worldmap.sc', b(2)
          + node(1, 60, 100, '小村庄', [], [1, SCENE, 3, 3, 0], '进入村庄')
          + node(2, 220, 140, '东郊', [], [3, BATTLE, 0], '迎战山贼'))


def idconver():
    # key, sprite animation, portrait frame, name, name plate
    table = [([1, HERO], ANIM_HERO, '阿明'),
             ([1, MATE], ANIM_MATE, '小红'),
             ([1, ELDER], ANIM_ELDER, '村长'),
             ([2, 512, 767], ANIM_BANDIT, '山贼'),
             ([2, -32768, -1], ANIM_CHEST, '宝箱'),
             ([2, 31488, 31743], ANIM_BOX, '木箱')]
    data = s(len(table))
    data += b''.join(s(len(k)) + shorts(k) for k, _, _ in table)
    data += b''.join(s(a) for _, a, _ in table)
    data += b''.join(s(-1) for _ in table)
    data += b''.join(STR(n) for _, _, n in table)
    data += b''.join(s(-1) for _ in table)
    write('/idconver.sc', data)


# ---------------------------------------------------------------- roles, AI, skill animations

def role(level, hp, stats, equip_ids, skill_ids, shape=0, extras=(0,)):
    """AI id, level, hp, mp, sp, 7 stats, 5 equip ids, skills, attack zones,
    6 range flags, shape, extras (count, then gold to steal, experience worth,
    drop count, item/count pairs), AI id again last (read as aiMode)."""
    p = [AI_PLAIN, level, hp, 20, 50] + stats + equip_ids
    p += [len(skill_ids)] + skill_ids + [10, 11] + [6, 0, 1, 1, 0, 0, 0] + [shape] + list(extras) + [AI_PLAIN]
    return s(len(p)) + shorts(p)


def roles():
    # stats: attack, defence (ids <= 10 lose 50), evasion*4, magic attack, magic defence,
    # crit % and damage spread (> 0),
    # move points (50 a tile)
    records = [(HERO, role(1, 100, [30, 60, 20, 10, 10, 5, 200], [0x2001, 0x2201, 0x2401, 0x2601, 0], [1, 2, 3])),
               (MATE, role(1, 80, [25, 60, 20, 15, 10, 5, 200], [0, 0x2221, 0, 0, 0], [2], shape=1)),
               (ELDER, role(5, 100, [10, 10, 0, 0, 0, 5, 100], [0, 0, 0, 0, 0], [])),
               (BANDIT, role(1, 40, [25, 20, 0, 0, 0, 5, 150], [0, 0, 0, 0, 0], [], extras=(5, 10, 10, 1, HERB, 1)))]
    pair('/roleidx.sc', '/rolecont.sc', [(rid << 16, d) for rid, d in records],
         s, lambda k, o: i32(k) + i32(o))
    # AI 1: attack any opponent with more than 0 HP
    ai = s(0) + b(10) + s(5) + shorts([100, 2, 1, 0, 0]) + s(0) + s(0)
    pair('/aiparamsidx.sc', '/aiparams.sc', [(AI_PLAIN, ai)], s, lambda k, o: i32(k) + i32(o))


def skill_anime():
    def step(prereq, cond, action):
        return bbytes(prereq) + bbytes(cond) + bshorts(action)
    hit = b(2) + step([1, 0, 0], [0], [1, 6, 1]) + step([1, 1, 0], [0], [3])   # swing, then targets react
    timed = b(1) + step([1, 0, 0], [1, 10], [0])                              # 10 ticks, nothing drawn
    zones = [(z, hit) for z in (10, 11, 20, 21, 12, 92)] + [(16, timed), (17, timed)]
    pair('/skillanimeidx.sc', '/skillanime.sc', zones, b, lambda k, o: b(k) + i32(o))


# ---------------------------------------------------------------- dialogs, cutscenes, scenes, battles

def dialog(kind, lines):
    """lines: (text, program, highlight or None); highlight = (start, length, rgb)."""
    def bounds(h):
        if h is None:
            return ub(0)
        return ub(3) + b(h[0]) + b(h[1]) + struct.pack('>I', h[2])[1:]
    return (s(kind) + ub(len(lines)) + b''.join(STR(t) for t, _, _ in lines)
            + ub(len(lines)) + b''.join(ub(len(p)) + shorts(p) for _, p, _ in lines)
            + ub(len(lines)) + bytes(len(lines))
            + ub(len(lines)) + b''.join(bounds(h) for _, _, h in lines))


def dialogs():
    records = [
        ((HERO, 0), dialog(HERO, [('这里就是村子吗？', [1, HERO, 0, 1], None),
                                  ('先去村里看看吧。', [], None),
                                  ('敌人来了，小心！', [], None),
                                  ('很久以前，在一个小村庄里……', [], None),
                                  ('全剧终', [], None),
                                  ('打倒了一个山贼！', [], None)])),
        ((ELDER, 0), dialog(ELDER, [('今天天气不错。', [], None)])),
        ((ELDER, 1), dialog(ELDER, [('你来了！这是给你的谢礼。', [11, 3, 3, HERB, 1], None)])),
        ((ELDER, 2), dialog(ELDER, [('帮我去东边看看好吗？', [7, ELDER, 2, 1, ELDER, 2, 2, ELDER, 2, 3], (3, 2, 0xff0000)),
                                    ('愿意帮忙吗？（需要10金钱）', [0, 3, 5, 0, 10, 0], None),
                                    ('太好了，拜托你了！', [], None),
                                    ('那就算了。', [], None)])),
    ]
    pair('/diaidx.sc', '/diacont.sc', [((k << 16) + st, d) for (k, st), d in records],
         s, lambda k, o: i32(k) + i32(o))


def cutscene(map_id, setup, end, events):
    return (s(map_id) + s(len(setup)) + shorts(setup) + bshorts(end)
            + blist(events, lambda e: bshorts(e[0]) + bshorts(e[1])))


def cutscenes():
    opening = cutscene(MAP,
                       [1, HERO, 2, 0, 2, 2, 1, MATE, 2, 0, 3, 2, 6, 2, 8, 1],
                       [5, 1, 0],                                  # world map, node 1 option 0
                       [([1, 0, 0], [3, HERO, 4, 4]),              # walk
                        ([1, 1, 200], [4, HERO, 0, 0]),            # dialog box
                        ([1, 2, 100], [5, 1000, 4, 4, 2, 2]),      # camera pan
                        ([1, 3, 100], [22, 2, 1]),                 # music (optional file)
                        ([1, 4, 100], [12, HERO, 0, 3])])          # full-screen text
    ending = cutscene(-1, [6, 2], [0], [([1, 0, 0], [12, HERO, 0, 4])])
    pair('/animeidx.sc', '/animecont.sc', [(OPENING, opening), (ENDING, ending)], b, lambda k, o: b(k) + i32(o))


def scenes():
    # regions: exit to the world map, quest trigger, story charge point
    prereqs = [[], [1], [3]]
    tiles = [[0, 4], [6, 6], [7, 1]]
    scripts = [[4, 2, 0], [5, 2], [2, ENDING]]
    spawns = [ELDER, 5, 2, 0, BOX, 2, 5, 0]
    village = (s(MAP) + blist(prereqs, bbytes) + ub(len(spawns)) + shorts(spawns)
               + blist(tiles, bbytes) + blist(scripts, bbytes) + blist(tiles, bbytes)
               + STR('小村庄') + b(2))
    pair('/sceneidx.sc', '/scenecont.sc', [(SCENE, village)], b, lambda k, o: b(k) + i32(o))


def per_stage(lst):
    """one stage: byte 1, then byte k; k x short"""
    return b(1) + bshorts(lst)


def battles():
    start = [1, HERO, 2, 0, 2, 2, 1, MATE, 2, 0, 3, 2,
             1, BANDIT, 1, 3, 5, 6, 1, BANDIT + 1, 1, 3, 6, 5,
             4, BANDIT, 2, 3, -5]                                              # bandit poisoned: -5 HP a turn, 3 turns
    battle = (b(BATTLE) + bshorts([MAP])
              + b(1) + blist([[3, 2], [1, -1, BANDIT]], bshorts)               # triggers: turn 2, bandit down
              + b(1) + blist([[1, HERO, 0, 2], [1, HERO, 0, 5]], bshorts)      # their dialogs
              + per_stage([0, 0, 2])                                           # lose: whole party down
              + per_stage([0, 0, 1])                                           # win: every camp-1 foe down
              + per_stage([0])                                                 # lose result: game over
              + per_stage([2, MATE, 3, 2, 0])                                  # win results: companion joins, back to
                                                                               # the world map at node 2 (GameMain.openWorldMapNode)
              + b(1) + STR('击败所有山贼')
              + b(1) + STR('我方全灭')
              + per_stage(start)
              + per_stage([1, 1, 3, 1])                                        # reinforce on turn 2
              + per_stage([1, BANDIT + 2, BANDIT + 8, 1, 1, 7, 7, 3])
              + b(1) + b(0))
    pair('/battleidx.sc', '/battlecont.sc', [(BATTLE, battle)], s, lambda k, o: b(k) + i32(o))


def boxes():
    def box(id, kind, dir, x, y, contents):
        return s(id) + b(kind) + bbytes([dir, x, y]) + bshorts(contents)
    village = s(2) + box(-1, 0, 0, 5, 5, [3, HERB, 2, 3, ORE, 1, 3, SOUL, 1]) + box(-2, 1, 0, 6, 3, [3, ORE, 1])
    field = s(1) + box(-3, 0, 0, 1, 6, [3, HERB, 1])
    pair('/boxdataidx.sc', '/boxdata.sc', [(SCENE, village), (BATTLE | 0x1000, field)],
         s, lambda k, o: s(k) + i32(o))


# ---------------------------------------------------------------- texts

def texts_files():
    pair('/tipsidx.sc', '/tips.sc', [(0, STR('按5键可以和村民交谈。'))], s, lambda k, o: i32(k) + i32(o))
    help_topics = ['操作说明', '地图探索', '战斗', '道具', '装备', '商城', '存档']
    records = [(t, STR(name) + STR(name + '的说明。')) for t, name in enumerate(help_topics)]
    idx, cont = b(len(records)), b''
    for t, data in records:
        idx += b(t) + i32(len(cont)) + b(2)
        cont += data
    write('/helpidx.sc', idx)
    write('/help.sc', cont)
    tips = ['选择我方角色开始行动。', '移动到目标位置。', '选择行动。', '选择攻击目标。',
            '技能会消耗体力或法力。', '道具可以恢复生命。', '待机结束行动。', '教学结束，提示已关闭。']
    write('/training.sc', s(len(tips)) + b''.join(STR(t) for t in tips))


def main():
    assets()
    pngs()
    script()
    worldmap()
    idconver()
    roles()
    skill_anime()
    dialogs()
    cutscenes()
    scenes()
    battles()
    boxes()
    texts_files()


if __name__ == '__main__':
    main()
