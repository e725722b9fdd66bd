/*
 * Moves strokes between the drawing's undo and redo lists, keeping each path paired with its
 * paint. undo pops the last stroke onto the redo lists, and redo moves it back. Both mark the
 * drawing for redraw and as unsaved, even when their list is empty. The clear methods empty the
 * redo or undo lists from the front.
 */
package com.melnevik.calculnotefree;

public class UndoManager {
    DrawingCanvas drawing;
    final static Config config = new Config();

    public UndoManager(DrawingCanvas drawing) {
        this.drawing = drawing;
    }

    public void undo() {
        if (drawing.undoPaths.size() > 0) {
            // Path and paint move together so that index i in each list stays one stroke; this
            // relies on both lists having the same length.
            drawing.redoPaths.add(drawing.undoPaths.remove(drawing.undoPaths.size() - 1));
            drawing.redoPaints.add(drawing.undoPaints.remove(drawing.undoPaints.size() - 1));
        }

        drawing.needsRedraw = true;
        drawing.dirty = true;
    }

    public void redo() {
        if (drawing.redoPaths.size() > 0) {
            drawing.undoPaths.add(drawing.redoPaths.remove(drawing.redoPaths.size() - 1));
            drawing.undoPaints.add(drawing.redoPaints.remove(drawing.redoPaints.size() - 1));
        }

        drawing.needsRedraw = true;
        drawing.dirty = true;
    }

    /**
     * Removes as many entries as there were paths. Each list is checked before removal, so a
     * shorter paint list just ends empty instead of throwing.
     */
    public void clearRedoStack() {
        if (drawing.redoPaths.size() > 0) {
            int count = drawing.redoPaths.size();
            for (int i = 0; i < count; i++) {
                if (drawing.redoPaths.size() > 0) {
                    drawing.redoPaths.remove(0);
                }
                if (drawing.redoPaints.size() > 0) {
                    drawing.redoPaints.remove(0);
                }
            }
        }
    }

    public void clearUndoStack() {
        if (drawing.undoPaths.size() > 0) {
            int count = drawing.undoPaths.size();
            for (int i = 0; i < count; i++) {
                if (drawing.undoPaths.size() > 0) {
                    drawing.undoPaths.remove(0);
                }
                if (drawing.undoPaints.size() > 0) {
                    drawing.undoPaints.remove(0);
                }
            }
        }
    }
}
