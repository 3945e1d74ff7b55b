import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The screen flow around GameCanvas: a data-driven state machine read from a flow resource,
 * updated, drawn and given keys by the MIDlet.
 * <p>
 * The resource is a list of big-endian ints: stateCount, firstState, then per state: id, kind
 * (0 custom, 1 menu), groupMask (bit g = loading group g needed); a menu state adds layoutMode,
 * slots, align, style, titleText, titleAlign, softKey0, softKey1, itemCount and per item slot,
 * type (0 button, 1 text, 4 selector), text, value, cond (and current, steps for type 4); then
 * rowCount and per row trigger (0 result, 1 item slot, 2 command, 3 pause: key 0 paused, 5 time up),
 * key (-1 any), cond, action, target (state, -1 stay, -2 back, -3 exit). -1 means none. The
 * first row that matches and whose condition holds is taken.
 */
public final class Scene {
    private final GameCanvas controller;
    /** The whole flow resource. */
    private final int[] data;
    /** State id to int[] {offset of the state, offset of its rows}. */
    private final Hashtable states = new Hashtable();

    private int state = -1;
    /** The states that led here, for BACK; a state entered again cuts the path back to it. */
    private final int[] path = new int[16];
    private int depth;
    private Menu menu;
    /** Bit g: loading group g is loaded. */
    private int loaded;

    /** Target of the transition being loaded, or -1. */
    private int target = -1;
    /** Loading plan: groups (or -1 for the target's own steps) and their step counts. */
    private int[] planGroup;
    private int[] planCount;
    private int planIndex;
    private int stepIndex;
    private int done;
    private int total;
    private boolean entered;
    /** The play-time limit ran out; taken by the state's pause row for key 5 once loaded. */
    private boolean timeUp;

    public Scene(int flowId, GameCanvas controller) {
        this.controller = controller;
        DataReader in = Device.openReader(flowId);
        // Four bytes per int; trailing bytes past a multiple of four are ignored.
        data = new int[in.size() >> 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readInt();
        }
        // p starts at 2, past stateCount and firstState.
        for (int s = 0, p = 2; s < data[0]; s++) {
            int start = p;
            if (data[p + 1] == 1) {
                // The menu header (id, kind, groupMask and eight menu fields) puts itemCount at
                // offset 11 and the items at 12.
                int items = data[p + 11];
                p += 12;
                for (int i = 0; i < items; i++) {
                    // A selector (type 4) takes 7 ints, with its current and steps; other items
                    // take 5.
                    p += data[p + 1] == 4 ? 7 : 5;
                }
            } else {
                p += 3;
            }
            states.put(new Integer(data[start]), new int[] { start, p });
            // Skips the row count and five ints per row, so two rows take 11.
            p += 1 + data[p] * 5;
        }
        // entered is still false, so this only plans; update runs the loading.
        go(data[1]);
    }

    public void update(int dt) {
        // While loading nothing else runs, and keyEvent drops keys.
        if (target != -1) {
            load();
            return;
        }
        if (timeUp) {
            // Cleared even when no row matches, so a time-up is taken at most once.
            timeUp = false;
            if (fire(3, 5)) {
                return;
            }
        }
        // Called before the menu ticks; results 0 and -1 fire nothing.
        int r = controller.handleKey(state, dt);
        int[] ev = menu != null ? menu.tick(dt) : null;
        if (ev != null) {
            int kind = ev[0];
            int value = ev[1];
            if (kind == 1 && value >= 0) {
                controller.handleCommand(value);
            }
            // Activations match item-slot rows by the focused item; other events match command
            // rows by their value.
            if (kind == 1 ? fire(1, menu.focusedItem) : fire(2, value)) {
                return;
            }
        }
        // A menu row that was taken returns first, so this frame's result is dropped.
        if (r != -1 && r != 0) {
            fire(0, r);
        }
    }

    public void render(Graphics g) {
        if (target != -1) {
            controller.drawProgress(g, percent());
            return;
        }
        controller.paint(state, g);
        if (menu != null) {
            controller.paintState(state, g, menu);
        }
    }

    /** type 0 press, 1 release, 3 soft-key command (key = command id). */
    public void keyEvent(int key, int type) {
        if (target != -1) {
            return;
        }
        // A command row of a custom state takes its soft key before GameCanvas sees it.
        if (type == 3 && menu == null && fire(2, key)) {
            return;
        }
        controller.handleInputEvent(state, key, type);
        if (menu != null) {
            menu.handleKey(key, type);
        }
    }

    public void pause() {
        controller.onVisibilityChanged(false);
        // in play this arms the pause menu (result 11); elsewhere it restarts the music
        controller.refresh();
        // Only closable states take the paused row, and never during loading.
        if (target == -1 && GameCanvas.isClosableState(state)) {
            fire(3, 0);
        }
    }

    /** GameMidlet's state 5: the play-time limit ran out. */
    public void resume() {
        controller.onVisibilityChanged(true);
        controller.refresh();
        controller.skipNextInput();
        timeUp = true;
    }

    /** Percent loaded while the first state loads, then -1. */
    public int getProgress() {
        return entered ? -1 : percent();
    }

    private int percent() {
        // Nothing to load counts as 100%.
        return total == 0 ? 100 : done * 100 / total;
    }

    /** Takes the first matching row of the current state; false when none matched. */
    private boolean fire(int trigger, int key) {
        int p = ((int[]) states.get(new Integer(state)))[1];
        for (int n = data[p++]; n > 0; n--, p += 5) {
            // Key -1 matches any key; a negative cond always holds.
            if (data[p] != trigger || (data[p + 1] != key && data[p + 1] != -1)
                    || (data[p + 2] >= 0 && !controller.isOptionEnabled(data[p + 2]))) {
                continue;
            }
            // The action runs before the transition, even one that exits or goes back.
            if (data[p + 3] >= 0) {
                controller.handleCommand(data[p + 3]);
            }
            int to = data[p + 4];
            // -3 exits; -2 goes back only when there is a path and the state allows it; -1 stays
            // but still counts as taken.
            if (to == -3) {
                GameMidlet.instance.destroyApp(false);
            } else if (to == -2) {
                if (depth > 0 && GameCanvas.isBackAllowed(state)) {
                    go(path[--depth]);
                }
            } else if (to >= 0) {
                int k = 0;
                // A target already on the path cuts the path back: with [A, B], going from C to A
                // leaves it empty.
                while (k < depth && path[k] != to) {
                    k++;
                }
                // Otherwise the current state is pushed, unless the target is itself or the
                // 16-entry path is full; the move still happens.
                if (k == depth && to != state && depth < path.length) {
                    path[depth++] = state;
                } else if (k < depth) {
                    depth = k;
                }
                go(to);
            }
            return true;
        }
        return false;
    }

    /** Leaves the current state and plans the loading of state to. */
    private void go(int to) {
        if (menu != null) {
            menu.releaseResources();
            menu = null;
        }
        int need = data[((int[]) states.get(new Integer(to)))[0] + 2];
        for (int g = 0; g < 9; g++) {
            // Groups the target does not need are released before any new loading.
            if ((loaded & ~need & (1 << g)) != 0) {
                controller.releaseResources(g);
            }
        }
        // Up to nine groups plus the target's own steps (group -1).
        planGroup = new int[10];
        planCount = new int[10];
        int n = 0;
        total = 0;
        for (int g = 0; g < 9; g++) {
            if ((need & ~loaded & (1 << g)) != 0) {
                planGroup[n] = g;
                total += planCount[n++] = controller.getMenuItemCount(g);
            }
        }
        planGroup[n] = -1;
        // The target's own steps run last, after all of its groups.
        total += planCount[n] = controller.getCommandPriority(to);
        // Groups are marked loaded before their steps run.
        loaded = need;
        planIndex = stepIndex = done = 0;
        target = to;
        // After the first state, loading starts at once; the first state waits for update.
        if (entered) {
            load();
        }
    }

    /** Runs loading steps for up to 20 ms; enters the target once all are done. */
    private void load() {
        // A 20 ms slice per call keeps frames drawing the progress.
        long end = System.currentTimeMillis() + 20;
        while (done < total && System.currentTimeMillis() < end) {
            // Groups with zero steps are passed over here.
            if (stepIndex >= planCount[planIndex]) {
                planIndex++;
                stepIndex = 0;
                continue;
            }
            int g = planGroup[planIndex];
            int i = stepIndex++;
            done++;
            if (g < 0) {
                controller.handleCommandEvent(target, i);
            } else {
                controller.handleMenuAction(g, i);
            }
        }
        if (done < total) {
            return;
        }
        int from = state;
        state = target;
        if (data[((int[]) states.get(new Integer(state)))[0] + 1] == 1) {
            menu = buildMenu(state);
        } else {
            Device.reset();
        }
        // Only after actual loading; an instant switch keeps the next input.
        if (total > 0) {
            controller.skipNextInput();
        }
        controller.enterState(from, state, menu);
        target = -1;
        entered = true;
    }

    private Menu buildMenu(int id) {
        // +3 skips id, kind and groupMask.
        int p = ((int[]) states.get(new Integer(id)))[0] + 3;
        Menu m = new Menu();
        GameCanvas.setScreenSize(m, data[p], data[p + 1], data[p + 2]);
        controller.setScreenText(m, controller.getItemText(id, data[p + 4], -1), null, data[p + 5]);
        controller.setItemFlag(m, data[p + 6], 0);
        controller.setItemFlag(m, data[p + 7], 1);
        // layoutMode 0 is a list.
        boolean list = data[p] == 0;
        int style = data[p + 3];
        int items = data[p + 8];
        p += 9;
        for (int i = 0; i < items; i++) {
            int slot = data[p];
            int type = data[p + 1];
            // Items whose cond fails are left out, but p still advances past them.
            if (data[p + 4] < 0 || controller.isOptionEnabled(data[p + 4])) {
                String text = controller.getItemText(id, data[p + 2], slot);
                if (type == 4) {
                    // A selector passes its current and steps (p + 5, p + 6) and its value.
                    controller.addItemWithSize(id, m, slot, text, null, null, data[p + 5], data[p + 6],
                            data[p + 3]);
                } else {
                    controller.applyItem(id, m, slot, type, text, null, null, data[p + 3]);
                }
            }
            p += type == 4 ? 7 : 5;
        }
        controller.applyOption(id, m, 2);
        GameCanvas.setScreenLayout(m, style);
        controller.layoutScreen(m);
        if (list) {
            // focus the first item; the layout alone may leave it on the last one
            m.scrollToItem(0);
        }
        m.resetState();
        return m;
    }
}
