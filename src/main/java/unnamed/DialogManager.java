/*
 * Keeps open dialogs as a stack in queue: update animates them all and lets only the top one
 * handle input with this manager as its EventSink, and paint draws them from bottom to top.
 * Actions of 100 and above are resolved here (closing, choosing, opening option menus, switching
 * tabs and roles, buying, picking slots), while all others, and the actions a Window was set up
 * with, go to the sink last passed to update. Closing is an animation: close starts it and
 * notifyAnimDone removes the dialog once it reports done. Panels of a kind are rebuilt from game
 * state by fill, and refresh re-syncs row texts and price totals of the top window every frame.
 * params carries chosen indices and item IDs to the sink's handlers.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The stack of open dialogs, menus and panels, and the owner of their Items: input goes to the
// top one, they paint bottom to top, and a confirmed choice goes to the EventSink as an action.
public final class DialogManager implements EventSink {
    // actions the dialogs keep to themselves; the game's own actions are below 100
    private static final byte OK = 100;
    private static final byte CANCEL = 101;
    private static final byte CHOICE = 102;
    /**
     * ENTRY opens the option menu for a panel row, PICK takes a row of an option list, and CHOICE
     * takes a button of a prompt.
     */
    private static final byte ENTRY = 103;
    private static final byte PICK = 104;
    private static final byte TAB_LEFT = 105;
    private static final byte TAB_RIGHT = 106;
    private static final byte BUY = 107;
    private static final byte SLOT = 108;
    private static final byte OPEN_WAREHOUSE = 109;
    private static final byte OPEN_FORGE = 110;
    private static final byte PREV_ROLE = 111;
    private static final byte NEXT_ROLE = 112;

    // what a window shows, for refreshing it
    private static final int OTHER = -1;
    private static final int ATTRIBUTES = 0;
    private static final int EQUIPMENT = 1;
    private static final int WAREHOUSE = 2;
    private static final int FORGE = 3;
    private static final int SHOP = 4;
    private static final int SLOTS = 5;
    private static final int AUTO = 6;
    private static final int COMMANDS = 7;

    private static final int TEXT_COLOR = 0xffffff;
    private static final int FOCUS_COLOR = 0xffff00;
    private static final String[] STAT_NAMES = {"攻击", "防御", "法攻", "法防", "闪避", "命中"};
    private static final String[] SLOT_NAMES = {"防具", "武器", "衣甲", "饰品", "宝物"};
    private static final String[] SHOP_TABS = {"道具", "武器", "防具", "材料", "出售", "积分"};
    /**
     * Both index SHOP_TABS as well as the lists and pages that fill builds for the shop, so the
     * three orders must match.
     */
    private static final int SELL_TAB = 4;
    private static final int POINTS_TAB = 5;
    private static final String[] COMMAND_TABS = {"指令", "状态", "特技", "物品"};

    /**
     * Bottom to top; the last element is the dialog that gets input and is drawn last.
     */
    public Vector queue = new Vector();
    /**
     * openOptions and PICK write here before the sink runs; values are overwritten each time and
     * never cleared here.
     */
    public Hashtable params = new Hashtable();
    public int rowHeight = TextLayout.font.getHeight();
    /**
     * Null until the first update, so forward drops any action raised before then.
     */
    private EventSink sink;

    // an open dialog and what its actions need
    private static final class Window extends SelectableItem {
        /**
         * Anything other than OTHER makes refreshPanels rebuild the window through fill.
         */
        int kind = OTHER;
        /**
         * Space-separated panel names; openPanel matches by substring, so a name that is part of
         * another also matches.
         */
        String names = "";
        /**
         * action and args are forwarded on OK, cancel on CANCEL; -1 means nothing is forwarded.
         */
        byte action = -1;
        int[] args;
        byte cancel = -1;
        byte[] actions;
        /**
         * The item index of the first button, 1 when a prompt label sits above the buttons.
         */
        int first;
        Vector entries;
        Vector[] lists;
        ItemContainer[] pages;
        String[] tabNames;
        int tab;
        /**
         * When set, tab keys forward tabAction plus the new tab to the sink instead of switching
         * the tab here.
         */
        byte tabAction = -1;
        LabelItem title;
        CounterItem counter;
        ShapeItem total;
        int unitPrice;

        Window(DialogManager owner, int width, int height, LabelItem title, byte commandKey) {
            super(owner, width, height, title, commandKey);
            this.title = title;
        }
    }

    public DialogManager() {
    }

    /**
     * Falls back to 0 both when no item is selectable and when the array is empty.
     */
    public static final int firstSelectable(DialogManager owner, Item[] items) {
        for (int index = 0; index < items.length; ++index) {
            if (items[index].selectable) {
                return index;
            }
        }
        return 0;
    }

    // steps to lower indices (UP/LEFT)
    public static final int selectableBefore(DialogManager owner, Item[] items, int index, boolean wrap) {
        // Tries at most items.length steps; without wrap it stops at index 0 and returns the
        // starting index, and with wrap it continues from the last item. With nothing selectable
        // the starting index comes back.
        int next = index;
        for (int count = 0; count < items.length; ++count) {
            --next;
            if (next < 0) {
                if (!wrap) {
                    return index;
                }
                next = items.length - 1;
            }
            if (items[next].selectable) {
                return next;
            }
        }
        return index;
    }

    // steps to higher indices (DOWN/RIGHT)
    public static final int selectableAfter(DialogManager owner, Item[] items, int index, boolean wrap) {
        // Mirrors selectableBefore, wrapping from the last index back to 0.
        int next = index;
        for (int count = 0; count < items.length; ++count) {
            ++next;
            if (next >= items.length) {
                if (!wrap) {
                    return index;
                }
                next = 0;
            }
            if (items[next].selectable) {
                return next;
            }
        }
        return index;
    }

    public final void notifyAnimDone(SelectableItem item, boolean done) {
        // A finished close animation is what finally takes the dialog off the queue.
        if (done) {
            this.queue.removeElement(item);
            // what the closed dialog did to the items shows in the warehouse beneath it
            Window top = this.top();
            if (top != null && top.kind == WAREHOUSE) {
                this.fill(top);
            }
        }
    }

    public final void update(EventSink sink) {
        this.sink = sink;
        // Walks from the top down and rechecks the size, because an animation finishing inside
        // updateAnim removes its dialog from the queue mid-loop.
        for (int index = this.queue.size() - 1; index >= 0; --index) {
            if (index < this.queue.size()) {
                ((SelectableItem) this.queue.elementAt(index)).updateAnim();
            }
        }

        // Only the top dialog is refreshed and gets input; refreshing first means the slot texts
        // and totals it acts on are current.
        if (this.queue.size() != 0) {
            SelectableItem top = (SelectableItem) this.queue.lastElement();
            if (top instanceof Window) {
                this.refresh((Window) top);
            }
            top.handleInput(this);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        for (int index = 0; index < this.queue.size(); ++index) {
            SelectableItem dialog = (SelectableItem) this.queue.elementAt(index);
            // The clip is reset for each dialog because the previous one may have narrowed it.
            g.setClip(0, 0, 320, 240);
            dialog.paint(g, x + dialog.posX, y + dialog.posY);
        }
    }

    public final void closeAll() {
        // Removes everything at once, without close animations.
        this.queue.removeAllElements();
    }

    // the action that was handled closes the dialog on top
    public final void setHandled(boolean handled) {
        // The sink reports a handled action here, which starts closing the top dialog.
        if (handled && this.queue.size() != 0) {
            this.close((SelectableItem) this.queue.lastElement());
        }
    }

    private void close(SelectableItem dialog) {
        // A dialog whose animState is 1 is not restarted; null is accepted, so handleAction can
        // pass a missing top Window.
        if (dialog != null && dialog.animState != 1) {
            dialog.startAnim();
        }
    }

    private Window top() {
        if (this.queue.size() != 0 && this.queue.lastElement() instanceof Window) {
            return (Window) this.queue.lastElement();
        }
        return null;
    }

    private void forward(byte action, int[] args) {
        if (action != -1 && this.sink != null) {
            this.sink.handleAction(action, args);
        }
    }

    public final void handleAction(byte action, int[] args) {
        // The internal cases act on the top Window; any other action goes straight to the sink.
        Window window = this.top();
        switch (action) {
            case OK:
                // Closing only starts the animation, so the dialog is still on the queue while the
                // sink handles the forwarded action.
                this.close(window);
                this.forward(window.action, window.args);
                return;
            case CANCEL:
                this.close(window);
                this.forward(window.cancel, null);
                return;
            case CHOICE:
                this.close(window);
                // args[0] is the button's item index; subtracting first skips the prompt label,
                // e.g. with a prompt, item 2 maps to actions[1] and sends {1}.
                this.forward(window.actions[args[0] - window.first], new int[]{args[0] - window.first});
                return;
            case ENTRY:
                // The option menu opens on top of the panel, which stays underneath.
                this.openOptions(window, args[0]);
                return;
            case PICK:
                // Unlike CHOICE, the list stays open; the sink reads the chosen ID from params.
                this.params.put("物品ID", new Integer(((int[]) window.entries.elementAt(args[0]))[0]));
                this.forward(window.actions[0], null);
                return;
            case TAB_LEFT:
            case TAB_RIGHT:
                // Adding pages.length keeps the result non-negative: with 6 tabs, moving left from
                // tab 0 gives (0 + 6 - 1) % 6 = 5.
                int tab = (window.tab + window.pages.length + (action == TAB_LEFT ? -1 : 1)) % window.pages.length;
                if (window.tabAction != -1) {
                    this.forward((byte) (window.tabAction + tab), null);
                } else {
                    this.selectTab(tab);
                }
                return;
            case BUY:
                // Rows of the current tab map one to one onto that tab's list; the sink receives
                // the item code and the value calcValue gives for one unit.
                int[] goods = (int[]) window.lists[window.tab].elementAt(args[0]);
                this.forward((byte) 45, new int[]{goods[0], ItemEffectManager.calcValue((short) goods[0], 1, goods[2])});
                return;
            case SLOT:
                // Slots are sent 1-based, so the first row sends {1}.
                this.forward(window.action, new int[]{args[0] + 1});
                return;
            case OPEN_WAREHOUSE:
                this.openWindow(WAREHOUSE, "仓库", 160, 230);
                return;
            case OPEN_FORGE:
                this.openWindow(FORGE, "锻造", 160, 230);
                return;
            case PREV_ROLE:
            case NEXT_ROLE:
                // Steps through the roster with wraparound, e.g. 3 roles at index 0 going back
                // gives 2, and the sink receives the new index under action 89.
                int index = GameMain.partyRoster.indexOf(GameMain.selectedCharacter);
                int count = GameMain.partyRoster.size();
                this.forward((byte) 89, new int[]{(index + count + (action == PREV_ROLE ? -1 : 1)) % count});
                return;
            default:
                this.forward(action, args);
        }
    }

    // the small menu of what can be done with the chosen entry of a panel
    private void openOptions(Window window, int index) {
        // The index or ID goes into params first, then a menu opens whose buttons carry game
        // actions directly, so a choice passes through the default case of handleAction to the
        // sink.
        switch (window.kind) {
            case WAREHOUSE:
                this.params.put("索引", new Integer(index));
                if (isEquipment(((int[]) ItemEffectManager.splitEntries.elementAt(index))[0])) {
                    this.showOptions(new String[]{"装备", "丢弃", "取消"}, new byte[]{68, 30, 26});
                } else {
                    this.showOptions(new String[]{"使用", "丢弃", "取消"}, new byte[]{4, 30, 26});
                }
                return;
            case EQUIPMENT:
                this.params.put("索引", new Integer(index));
                this.showOptions(new String[]{"更换", "卸下", "注灵", "锻造", "取消"}, new byte[]{14, 34, 53, 65, 26});
                return;
            case FORGE:
                this.params.put("索引", new Integer(index));
                this.showOptions(new String[]{"锻造", "取消"}, new byte[]{28, 26});
                return;
            case SHOP:
                // Only the sell and points tabs have ENTRY rows (the others raise BUY), so the
                // else branch always comes from the points tab.
                if (window.tab == SELL_TAB) {
                    this.params.put("索引", new Integer(index));
                    this.showOptions(new String[]{"出售", "取消"}, new byte[]{47, 26});
                } else {
                    this.params.put("物品ID", new Integer(((int[]) window.lists[POINTS_TAB].elementAt(index))[0]));
                    this.showOptions(new String[]{"购买", "取消"}, new byte[]{56, 26});
                }
                return;
            case COMMANDS:
                this.params.put("索引", new Integer(index));
                this.showOptions(new String[]{"使用", "取消"}, new byte[]{4, 26});
                return;
        }
    }

    /**
     * Codes above 0xffff or from 0x2000 to 0x2fff count as equipment, e.g. 0x2010 does and 0x1010
     * does not.
     */
    private static boolean isEquipment(int code) {
        return code > 0xffff || code >= 0x2000 && code < 0x3000;
    }

    /**
     * The window is centered on the 320x240 screen, e.g. width 200 gives posX 60, and its height
     * includes the title row when there is one; fromX and fromY become the animation target.
     */
    private Window open(String title, int width, int contentHeight, int fromX, int fromY, byte commandKey) {
        LabelItem label = null;
        int titleHeight = 0;
        if (title != null) {
            label = new LabelItem(this, title, TEXT_COLOR, TEXT_COLOR, 0);
            // The title width follows the text, 2 pixels wider than its string.
            label.width = (short) (TextLayout.font.stringWidth(title) + 2);
            label.height = (short) (this.rowHeight + 2);
            titleHeight = label.height;
        }

        Window window = new Window(this, width, titleHeight + contentHeight, label, commandKey);
        window.navMode = 0;
        window.posX = (short) ((320 - window.width) / 2);
        window.posY = (short) ((240 - window.height) / 2);
        window.targetX = (short) fromX;
        window.targetY = (short) fromY;
        window.resetAnim();
        this.queue.addElement(window);
        return window;
    }

    private void setTitle(Window window, String text) {
        window.title.text = text;
        window.title.width = (short) (TextLayout.font.stringWidth(text) + 2);
    }

    private LabelItem label(String text, int x, int y, int width, int height) {
        LabelItem label = new LabelItem(this, text, TEXT_COLOR, TEXT_COLOR, 0);
        // Not selectable, so selectableBefore and selectableAfter step over it.
        label.selectable = false;
        label.posX = (short) x;
        label.posY = (short) y;
        label.width = (short) width;
        label.height = (short) height;
        return label;
    }

    /**
     * A row is a group rowHeight + 2 high whose label is inset 4 pixels on each side and switches
     * to the focus color; commandType is the action the row raises.
     */
    private GroupItem row(String text, int width, byte command) {
        GroupItem item = new GroupItem(this, width, this.rowHeight + 2);
        LabelItem label = new LabelItem(this, text, TEXT_COLOR, FOCUS_COLOR, 0);
        label.posX = 4;
        label.posY = 1;
        label.width = (short) (width - 8);
        label.height = (short) this.rowHeight;
        item.addChild(label);
        item.commandType = command;
        return item;
    }

    private GroupItem button(Window window, String text, byte command, int x, int y, int width) {
        GroupItem item = this.row(text, width, command);
        item.posX = (short) x;
        item.posY = (short) y;
        window.addItem(item);
        return item;
    }

    private ItemContainer list(int width, int rows) {
        // rows fixes both the visible page and the height, rows * (rowHeight + 3); navigation
        // wraps from the last row to the first.
        ItemContainer list = new ItemContainer(this, width, rows * (this.rowHeight + 3));
        list.layout = new RowLayout(this, (byte) 1, 1, 0, rows, 0, (byte) 0);
        list.setPageSize(rows);
        list.wrap = true;
        list.posX = 8;
        list.posY = 4;
        return list;
    }

    // replaces what a window shows, keeping the focused row of a list
    private void setContent(Window window, Item content, boolean keepFocus) {
        // The previous content is taken to be items[0], and all of the window's items are replaced
        // by the one new item.
        ItemContainer old = window.items.length != 0 && window.items[0] instanceof ItemContainer ? (ItemContainer) window.items[0] : null;
        window.items = new Item[0];
        window.addItem(content);
        if (keepFocus && old != null && content instanceof ItemContainer && old != content) {
            ItemContainer list = (ItemContainer) content;
            // Focus returns to the old row, clamped to the new last row, and topIndex keeps the
            // old scroll unless that would hide the focus: pageSize 8, old focus 12 and old top 2
            // give top 12 - 8 + 1 = 5. A focus of 0, or an empty list, leaves the new list as it
            // was.
            int focus = old.focusIndex < list.items.length ? old.focusIndex : list.items.length - 1;
            if (focus > 0) {
                list.items[list.focusIndex].setSelected(false);
                list.focusIndex = focus;
                list.items[focus].setSelected(true);
                list.topIndex = old.topIndex > focus ? focus : old.topIndex;
                if (focus - list.topIndex >= list.pageSize) {
                    list.topIndex = focus - list.pageSize + 1;
                }
            }
        }
    }

    private int textHeight(String text, int width) {
        int lines = 0;
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String line = end < 0 ? text.substring(start) : text.substring(start, end);
            // Each newline-separated line counts as its pixel width divided by width plus one
            // rows, e.g. 350 pixels at width 224 counts 2 rows; an empty text still counts one
            // row.
            lines += TextLayout.font.stringWidth(line) / width + 1;
            if (end < 0) {
                return lines * this.rowHeight;
            }
            start = end + 1;
        }
    }

    // kind 0: an OK box that only closes, kind 1: a yes/no box whose yes sends action with params
    public final void showDialog(short icon, short x, short y, short reserved, String text, int color, byte kind, byte action, int[] params) {
        int width = 240;
        int textHeight = this.textHeight(text, width - 16);
        Window window = this.open(null, width, textHeight + this.rowHeight + 20, 160, 120, CANCEL);
        window.color = color;
        window.action = action;
        window.args = params;
        window.navMode = 2;
        window.addItem(this.label(text, 8, 6, width - 16, textHeight + this.rowHeight));
        // With kind 0 the only button raises CANCEL, whose cancel action stays -1, so the box
        // closes and forwards nothing.
        if (kind == 1) {
            this.button(window, "是", OK, width / 2 - 60, textHeight + 12, 50);
            this.button(window, "否", CANCEL, width / 2 + 10, textHeight + 12, 50);
        } else {
            this.button(window, "确定", CANCEL, (width - 50) / 2, textHeight + 12, 50);
        }
    }

    // a prompt with a button per label; each sends its action with {index}, RSK sends cancel
    public final void show(String text, byte cancel, String[] labels, byte[] actions, int style) {
        int width = 200;
        int textHeight = text == null ? 0 : this.textHeight(text, width - 16) + 6;
        Window window = this.open(null, width, textHeight + labels.length * (this.rowHeight + 3) + 12, 160, 120, CANCEL);
        window.cancel = cancel;
        window.actions = actions;
        window.navMode = 1;
        window.wrap = true;
        if (text != null) {
            window.addItem(this.label(text, 8, 6, width - 16, textHeight + this.rowHeight));
            // Shifts CHOICE indices past the prompt label, which is item 0.
            window.first = 1;
        }

        for (int index = 0; index < labels.length; ++index) {
            this.button(window, labels[index], CHOICE, 8, 6 + textHeight + index * (this.rowHeight + 3), width - 16);
        }
    }

    private void showOptions(String[] labels, byte[] actions) {
        int width = 100;
        // The buttons carry the caller's game actions themselves rather than CHOICE.
        Window window = this.open(null, width, labels.length * (this.rowHeight + 3) + 12, 160, 120, (byte) 26);
        window.navMode = 1;
        window.wrap = true;
        for (int index = 0; index < labels.length; ++index) {
            this.button(window, labels[index], actions[index], 8, 6 + index * (this.rowHeight + 3), width - 16);
        }
    }

    // the roles to choose from; choosing sends action with {index}, RSK sends cancel
    public final void showSelectDialog(String title, Vector roles, byte action, byte cancel) {
        int width = 200;
        // At most 6 rows are visible at once; longer rosters scroll inside the list.
        int rows = roles.size() < 6 ? roles.size() : 6;
        ItemContainer list = this.list(width - 16, rows);
        for (int index = 0; index < roles.size(); ++index) {
            Role role = (Role) roles.elementAt(index);
            list.addItem(this.row(role.name + "  Lv" + role.level + "  HP " + role.hp + "/" + role.maxHp, list.width, action));
        }

        Window window = this.open(title, width, list.height + 8, 160, 120, cancel);
        window.addItem(list);
    }

    // items {id, count} to choose from: choosing writes "物品ID" and sends actions[0], RSK sends actions[1]
    public final void showOptionList(String title, String[] labels, byte[] actions, Vector items, int rows, int rowSpace) {
        int width = 220;
        ItemContainer list = this.list(width - 16, rows);
        for (int index = 0; index < items.size(); ++index) {
            int[] entry = (int[]) items.elementAt(index);
            // Entries with codes above 0xffff show no count.
            list.addItem(this.row(ItemEffectManager.getName(entry[0]) + (entry[0] > 0xffff ? "" : " x" + entry[1]), list.width, PICK));
        }

        Window window = this.open(title, width, list.height + this.rowHeight + 12, 160, 120, CANCEL);
        window.actions = actions;
        // RSK raises CANCEL, which forwards actions[1] as the cancel action.
        window.cancel = actions[1];
        window.entries = items;
        window.addItem(list);
        window.addItem(this.label(labels[0] + "：确认键  " + labels[1] + "：右软键", 8, list.height + 8, width - 16, this.rowHeight + 2));
    }

    // picks a count from min to max, written to "数量"; confirming sends action with params
    public final void showNumberDialog(String title, int color, int min, int max, int style, String priceLabel, int reserved, boolean showPrice, int unitPrice, int priceStyle, byte action, int[] params) {
        int width = 160;
        CounterItem counter = new CounterItem(this, min, max, style);
        Window window = this.open(title, width, counter.height + 12 + (showPrice ? this.rowHeight + 6 : 0), 160, 120, CANCEL);
        window.color = color;
        window.action = action;
        window.args = params;
        window.counter = counter;
        window.unitPrice = unitPrice;
        counter.posX = (short) ((width - counter.width) / 2);
        counter.posY = 6;
        window.addItem(counter);
        if (showPrice) {
            LabelItem label = this.label(priceLabel, 8, counter.height + 12, TextLayout.font.stringWidth(priceLabel) + 2, this.rowHeight + 2);
            window.addItem(label);
            // The total is kept equal to count times unitPrice by refresh on every frame while
            // this box is on top.
            window.total = new ShapeItem(this, unitPrice, unitPrice * max, priceStyle, false, 0);
            window.total.selectable = false;
            window.total.posX = (short) (label.posX + label.width + 4);
            window.total.posY = label.posY;
            window.addItem(window.total);
        }

        // Key value 65536 is bound to OK, which closes the box and forwards action with params.
        window.addKeyValue(65536, OK);
    }

    // the save/load slots; choosing slot n sends action with {n}
    public final void showPanel(String title, byte action) {
        int width = 260;
        int rows = GameMain.saveSummaries.length;
        ItemContainer list = this.list(width - 16, rows);
        for (int index = 0; index < rows; ++index) {
            // Rows start empty; refresh writes the summary texts, at once below and again on every
            // frame while on top.
            list.addItem(this.row("", list.width, SLOT));
        }

        Window window = this.open(title, width, list.height + 8, 160, 120, (byte) 26);
        window.kind = SLOTS;
        window.action = action;
        window.addItem(list);
        this.refresh(window);
    }

    private void refresh(Window window) {
        switch (window.kind) {
            case SLOTS:
                Item[] slots = ((ItemContainer) window.items[0]).items;
                for (int index = 0; index < slots.length && index < GameMain.saveSummaries.length; ++index) {
                    String[] summary = GameMain.saveSummaries[index];
                    ((LabelItem) ((GroupItem) slots[index]).children[0]).text = summary[1] == null ? summary[0] : summary[0] + "  " + summary[1];
                }
                return;
            case AUTO:
                Item[] roles = ((ItemContainer) window.items[0]).items;
                for (int index = 0; index < roles.length; ++index) {
                    // Rows are matched to companions by index, so the list must have one row per
                    // companion, as openMenu(byte, int) builds it.
                    Role role = (Role) GameMain.companions.elementAt(index);
                    ((LabelItem) ((GroupItem) roles[index]).children[0]).text = role.name + (role.autoBattle ? "  自动" : "  手动");
                }
                return;
            default:
                // Any other window with a price total gets it recomputed from the counter's
                // current count.
                if (window.total != null) {
                    window.total.number = CounterItem.getCount(window.counter) * window.unitPrice;
                }
        }
    }

    // refreshes the open panels of that name
    public final void openPanel(String name) {
        for (int index = 0; index < this.queue.size(); ++index) {
            Object dialog = this.queue.elementAt(index);
            // Every open window whose names contain name is rebuilt, not only the top one.
            if (dialog instanceof Window && ((Window) dialog).names.indexOf(name) != -1) {
                this.fill((Window) dialog);
            }
        }
    }

    /**
     * Rebuilds every panel window anywhere in the stack from current game state.
     */
    public final void refreshPanels() {
        for (int index = 0; index < this.queue.size(); ++index) {
            Object dialog = this.queue.elementAt(index);
            if (dialog instanceof Window && ((Window) dialog).kind != OTHER) {
                this.fill((Window) dialog);
            }
        }
    }

    // panel 0: the selected character's attributes, 1: its equipment
    public final void openAt(int panel, int x, int y) {
        if (panel == 0) {
            this.openWindow(ATTRIBUTES, GameMain.selectedCharacter.name, x, y);
        } else {
            this.openWindow(EQUIPMENT, GameMain.selectedCharacter.name, x, y);
        }
    }

    private Window openWindow(int kind, String title, int x, int y) {
        Window window;
        // Each kind sets its size, command key, panel names and key bindings; key values 4 and 8
        // switch tabs or roles. The default branch covers COMMANDS, whose tabAction 41 makes tab
        // keys forward 41 plus the tab.
        switch (kind) {
            case ATTRIBUTES:
                window = this.open(title, 220, 7 * this.rowHeight + 12, x, y, (byte) 77);
                window.names = "人物属性面板";
                window.addKeyValue(4, (byte) 63);
                window.addKeyValue(8, (byte) 64);
                break;
            case EQUIPMENT:
                window = this.open(title, 220, 5 * (this.rowHeight + 3) + 8, x, y, (byte) 77);
                window.names = "装备面板 个人锻造面板";
                window.addKeyValue(4, PREV_ROLE);
                window.addKeyValue(8, NEXT_ROLE);
                break;
            case WAREHOUSE:
                window = this.open(title, 220, 8 * (this.rowHeight + 3) + 8, x, y, (byte) 77);
                window.names = "仓库面板";
                break;
            case FORGE:
                window = this.open(title, 220, 8 * (this.rowHeight + 3) + 8, x, y, (byte) 77);
                window.names = "锻造面板";
                break;
            case SHOP:
                window = this.open(title, 240, 8 * (this.rowHeight + 3) + 8, x, y, (byte) 79);
                window.names = "商城面板 仓库面板 收费面板";
                window.tabNames = SHOP_TABS;
                window.addKeyValue(4, TAB_LEFT);
                window.addKeyValue(8, TAB_RIGHT);
                break;
            default:
                window = this.open(title, 220, 8 * (this.rowHeight + 3) + 8, x, y, (byte) 35);
                window.names = "仓库面板";
                window.tabNames = COMMAND_TABS;
                window.tabAction = 41;
                window.addKeyValue(4, TAB_LEFT);
                window.addKeyValue(8, TAB_RIGHT);
        }

        // Set before fill, which switches on it.
        window.kind = kind;
        this.fill(window);
        return window;
    }

    /**
     * Contents are rebuilt from scratch on each call, keeping the focused row where a list is
     * involved.
     */
    private void fill(Window window) {
        ItemContainer list;
        switch (window.kind) {
            case ATTRIBUTES:
                this.setTitle(window, GameMain.selectedCharacter.name);
                this.setContent(window, this.label(status(GameMain.selectedCharacter), 8, 6, window.width - 16, window.height), true);
                return;
            case EQUIPMENT:
                this.setTitle(window, GameMain.selectedCharacter.name);
                list = this.list(window.width - 16, 5);
                for (int index = 0; index < SLOT_NAMES.length; ++index) {
                    int code = GameMain.selectedCharacter.equipIds[index];
                    list.addItem(this.row(SLOT_NAMES[index] + "：" + (code == 0 ? "无" : ItemEffectManager.getName(code)), list.width, ENTRY));
                }
                this.setContent(window, list, true);
                return;
            case WAREHOUSE:
                this.setContent(window, this.entryList(window, ItemEffectManager.splitEntries, ENTRY), true);
                return;
            case FORGE:
                // Both rebuilds run before visibleEffects is read; rows whose effect[1] is 0 get
                // the shortage suffix.
                ItemEffectManager.rebuildActive();
                ItemEffectManager.rebuildVisible();
                list = this.list(window.width - 16, 8);
                for (int index = 0; index < ItemEffectManager.visibleEffects.size(); ++index) {
                    short[] effect = (short[]) ItemEffectManager.visibleEffects.elementAt(index);
                    list.addItem(this.row(ItemEffectManager.getName(effect[0]) + (effect[1] != 0 ? "" : "（材料不足）"), list.width, ENTRY));
                }
                this.setContent(window, list, true);
                return;
            case SHOP:
                ItemEffectManager.initSpecialEffects();
                // Six lists in SHOP_TABS order: four filtered catalogs, then splitEntries and
                // specialEffects themselves, not filtered copies.
                window.lists = new Vector[]{goods(ItemEffectManager.buildItemTable()), goods(ItemEffectManager.buildWeaponTable()), goods(ItemEffectManager.buildArmorTable()), goods(ItemEffectManager.buildMaterialTable()), ItemEffectManager.splitEntries, ItemEffectManager.specialEffects};
                window.pages = new ItemContainer[window.lists.length];
                for (int page = 0; page < window.lists.length; ++page) {
                    if (page == SELL_TAB) {
                        window.pages[page] = this.entryList(window, window.lists[page], ENTRY);
                        continue;
                    }

                    window.pages[page] = list = this.list(window.width - 16, 8);
                    for (int index = 0; index < window.lists[page].size(); ++index) {
                        int code = ((int[]) window.lists[page].elementAt(index))[0];
                        if (page == POINTS_TAB) {
                            // A negative price is shown as points, e.g. -50 shows "50积分", and a
                            // positive one as currency.
                            int price = ItemEffectManager.calcValue((short) code, 1, 100);
                            list.addItem(this.row(ItemEffectManager.getName(code) + "  " + (price < 0 ? -price + "积分" : price + "元"), list.width, ENTRY));
                        } else {
                            list.addItem(this.row(ItemEffectManager.getName(code) + "  " + ItemEffectManager.calcValue((short) code, 1, ((int[]) window.lists[page].elementAt(index))[2]) + "金", list.width, BUY));
                        }
                    }
                }
                // Reuses window.tab, so a rebuilt shop stays on the tab it showed.
                this.showTab(window, window.tab, true);
                return;
            case COMMANDS:
                Role unit = GameMain.selectedCharacter;
                window.pages = new ItemContainer[COMMAND_TABS.length];
                window.pages[0] = list = this.list(window.width - 16, 8);
                list.addItem(this.row("攻击", list.width, (byte) 10));
                list.addItem(this.row("特技", list.width, (byte) 11));
                list.addItem(this.row("物品", list.width, (byte) 12));
                list.addItem(this.row("待机", list.width, (byte) 13));
                // The status page is a plain container, not a navigable list.
                window.pages[1] = list = new ItemContainer(this, window.width - 16, 8 * (this.rowHeight + 3));
                list.posX = 8;
                list.posY = 4;
                list.addItem(this.label(status(unit), 0, 0, list.width, list.height));
                window.pages[2] = list = this.list(window.width - 16, 8);
                for (int index = 0; unit.skills != null && index < unit.skills.length; ++index) {
                    char[] name = GameData.getRoleName(unit.skills[index]);
                    // Skill rows raise action 6 for the sink.
                    list.addItem(this.row((name == null ? "" : new String(name)) + "  " + GameData.getRoleLevel(unit.skills[index]), list.width, (byte) 6));
                }
                window.pages[3] = this.entryList(window, ItemEffectManager.splitEntries, ENTRY);
                this.showTab(window, window.tab, true);
                return;
        }
    }

    // the entries of a catalog that the game's data defines
    private static Vector goods(Vector catalog) {
        Vector goods = new Vector();
        // Keeps only the entries for which GameData returns a name.
        for (int index = 0; index < catalog.size(); ++index) {
            int[] entry = (int[]) catalog.elementAt(index);
            if ((isEquipment(entry[0]) ? GameData.getEquipName((short) entry[0]) : GameData.getItemName((short) entry[0])) != null) {
                goods.addElement(entry);
            }
        }
        return goods;
    }

    private ItemContainer entryList(Window window, Vector entries, byte command) {
        ItemContainer list = this.list(window.width - 16, 8);
        for (int index = 0; index < entries.size(); ++index) {
            int[] entry = (int[]) entries.elementAt(index);
            list.addItem(this.row(ItemEffectManager.getName(entry[0]) + (entry[0] > 0xffff ? "" : " x" + entry[1]), list.width, command));
        }
        return list;
    }

    private static String status(Role role) {
        StringBuffer text = new StringBuffer();
        text.append(role.name).append("  等级 ").append(role.level).append("  经验 ").append(role.exp);
        text.append("\nHP ").append(role.hp).append('/').append(role.maxHp);
        text.append("\nMP ").append(role.mp).append('/').append(role.maxMp);
        text.append("\nSP ").append(role.sp).append('/').append(role.maxSp);
        for (int index = 0; index < STAT_NAMES.length; ++index) {
            // The six stats come two per line, e.g. "攻击 x    防御 y" on one line.
            text.append(index % 2 == 0 ? "\n" : "    ").append(STAT_NAMES[index]).append(' ').append(role.finalStats[index]);
        }
        return text.toString();
    }

    private void showTab(Window window, int tab, boolean keepFocus) {
        window.tab = tab;
        // The title shows the tab name between angle brackets.
        this.setTitle(window, "< " + window.tabNames[tab] + " >");
        this.setContent(window, window.pages[tab], keepFocus);
    }

    // shows that tab of the top tabbed panel
    public final void selectTab(int tab) {
        // Searches from the top for the first tabbed window; a tab beyond its page count is
        // ignored, but the search still stops there.
        for (int index = this.queue.size() - 1; index >= 0; --index) {
            Object dialog = this.queue.elementAt(index);
            if (dialog instanceof Window && ((Window) dialog).pages != null) {
                if (tab < ((Window) dialog).pages.length) {
                    this.showTab((Window) dialog, tab, false);
                }
                return;
            }
        }
    }

    // menu 0: the system menu, 1: items, 2: the party, 3: settings, 4: the mall
    public final void openMenu(int menu, int x, int y) {
        switch (menu) {
            case 0:
                this.showMenu("系统", new String[]{"保存进度", "读取进度", "游戏帮助", "返回标题", "退出游戏"}, new byte[]{17, 18, 93, 36, 39}, x, y);
                return;
            case 1:
                // These two buttons raise internal actions, so handleAction opens the panels here
                // instead of forwarding.
                this.showMenu("物品", new String[]{"仓库", "锻造"}, new byte[]{OPEN_WAREHOUSE, OPEN_FORGE}, x, y);
                return;
            case 2:
                this.openParty(x, y);
                return;
            case 3:
                this.showMenu("设置", new String[]{"游戏选项", "游戏帮助"}, new byte[]{74, 93}, x, y);
                return;
            default:
                this.showMenu("商城", new String[]{"进入商城"}, new byte[]{58}, x, y);
        }
    }

    private void showMenu(String title, String[] labels, byte[] actions, int x, int y) {
        int width = 120;
        Window window = this.open(title, width, labels.length * (this.rowHeight + 3) + 12, x, y, (byte) 26);
        window.navMode = 1;
        window.wrap = true;
        for (int index = 0; index < labels.length; ++index) {
            this.button(window, labels[index], actions[index], 8, 6 + index * (this.rowHeight + 3), width - 16);
        }
    }

    // the party; choosing one shows its attributes
    private void openParty(int x, int y) {
        int width = 200;
        // At most 6 rows are visible; every row raises action 33.
        int rows = GameMain.partyRoster.size() < 6 ? GameMain.partyRoster.size() : 6;
        ItemContainer list = this.list(width - 16, rows);
        for (int index = 0; index < GameMain.partyRoster.size(); ++index) {
            Role role = (Role) GameMain.partyRoster.elementAt(index);
            list.addItem(this.row(role.name + "  Lv" + role.level, list.width, (byte) 33));
        }

        Window window = this.open("队伍", width, list.height + 8, x, y, (byte) 26);
        window.addItem(list);
    }

    public final void openShop(int x, int y) {
        this.openWindow(SHOP, "", x, y);
    }

    // which companions the AI plays: each entry sends action with {index}
    public final void openMenu(byte action, int rows) {
        int width = 200;
        // Rows start empty and refresh fills them from the companions' autoBattle flags.
        ItemContainer list = this.list(width - 16, rows);
        for (int index = 0; index < GameMain.companions.size(); ++index) {
            list.addItem(this.row("", list.width, action));
        }

        Window window = this.open("自动战斗", width, list.height + 8, 160, 230, (byte) 85);
        window.kind = AUTO;
        window.addItem(list);
        this.refresh(window);
    }

    public final void openSystemMenu() {
        this.showMenu("系统", new String[]{"结束回合", "战斗目标", "保存进度", "读取进度", "游戏帮助", "返回标题", "退出游戏"}, new byte[]{23, 50, 17, 18, 93, 36, 39}, 18, 230);
    }

    public final void openStatus(int x, int y) {
        this.openParty(x, y);
    }

    public final void openHelp() {
        GameMain.showHelpMenu();
    }

    // the acting unit's commands after it moved
    public final void showBriefing() {
        // The battle's selected unit becomes the selected character first, because fill reads
        // selectedCharacter.
        GameMain.selectedCharacter = GameMain.instance.battleScene.selectedUnit;
        this.openWindow(COMMANDS, "", 160, 145);
    }

    public final void showLevelUp(short id) {
        Role role = GameMain.findCharacter(id);
        StringBuffer text = new StringBuffer();
        // prevStats holds the old level, max HP, max MP and max SP in that order, each shown next
        // to the current value.
        text.append(role.name).append("升级了！\n等级 ").append(role.prevStats[0]).append(" → ").append(role.level);
        text.append("\nHP ").append(role.prevStats[1]).append(" → ").append(role.maxHp);
        text.append("\nMP ").append(role.prevStats[2]).append(" → ").append(role.maxMp);
        text.append("\nSP ").append(role.prevStats[3]).append(" → ").append(role.maxSp);
        this.showDialog((short) -1, (short) 0, (short) 0, (short) 0, text.toString(), 4927770, (byte) 0, (byte) -1, null);
    }

    public final void showNewSkill(short id) {
        Role role = GameMain.findCharacter(id);
        StringBuffer text = new StringBuffer();
        text.append(role.name).append("学会了新技能：");
        for (int index = 0; Role.pendingSkills != null && index < Role.pendingSkills.length; ++index) {
            char[] name = GameData.getRoleName(Role.pendingSkills[index]);
            // Names are joined with "、", and a skill without a name adds an empty string.
            text.append(index == 0 ? "" : "、").append(name == null ? "" : new String(name));
        }
        this.showDialog((short) -1, (short) 0, (short) 0, (short) 0, text.toString(), 4927770, (byte) 0, (byte) -1, null);
    }

    // the talk with that character is over: nothing of it stays open
    public final void endTalk(short id) {
        // Every dialog is removed at once, without close animations.
        this.closeAll();
    }
}
