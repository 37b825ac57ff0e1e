/*
 * Runs numbered loading steps on a background thread. start resets the shared GameMain flags, then
 * run repeatedly calls the step loader chosen by GameMain.nextGameState, passing
 * GameMain.stateFrame as the step index. After every pass it increments stateFrame and publishes a
 * clamped percentage in GameMain.loadProgress. The loop ends when a step returns true or stop
 * clears running, and a map-scene IOException also stops it.
 */
package unnamed;

import java.io.IOException;

public final class LoaderThread implements Runnable {
    /**
     * Loop condition of run. It is cleared by stop, which run itself calls once loadStepsDone
     * turns true.
     */
    public boolean running;

    private Thread t;

    public final void start( ) {
        // Reset before the thread starts so every load begins at step 0. A stale true
        // loadStepsDone would skip every step and end the new loop after one pass.
        GameMain.loadStepsDone = false;
        GameMain.stateFrame = 0;
        GameMain.loadDone = false;

        running = true;
        t = new Thread(this);
        t.start( );
    }

    public final void stop( ) {
        // Only clears the flag, so the thread leaves run after finishing its current pass.
        running  = false;
        t = null;
    }

    public final void run( ) {
        while (running) {
            // Any other state value does no work, but stateFrame still advances each pass until
            // the loop is stopped.
            switch (GameMain.nextGameState) {
                case 3:
                    if (!GameMain.loadStepsDone) {
                        // Percentage of the step index out of four steps; frame 2 gives 2*100/4 =
                        // 50. Frames past 4 would exceed 100, hence the clamp.
                        GameMain.loadProgress =
                            GameMain.stateFrame * 100 / 4;
                        GameMain.loadProgress =
                            GameMain.loadProgress > 100 ? 100 : GameMain.loadProgress;

                        GameMain.loadStepsDone =
                            LevelMap.loadStep(GameMain.stateFrame);
                    }

                    break;

                case 4:
                    // stateFrame still advances on passes where mapScene is null, so map loading
                    // starts from whatever index has been reached by then.
                    if (null != GameMain.instance.mapScene) {
                        try {
                            if (!GameMain.loadStepsDone) {
                                GameMain.loadProgress =
                                    GameMain.stateFrame * 100 / 4;
                                GameMain.loadProgress =
                                    GameMain.loadProgress > 100 ? 100 : GameMain.loadProgress;

                                GameMain.loadStepsDone =
                                    GameMain.instance.mapScene.loadStep(GameMain.stateFrame);
                            }
                        } catch (IOException e) {
                            e.printStackTrace( );
                            // A failed map read ends the loader without setting loadStepsDone.
                            stop( );
                        }
                    }
                    break;

                case 5:
                    if (null != GameMain.instance.battleScene) {
                        if (!GameMain.loadStepsDone) {
                            // Battle loading is scaled over five steps, so frame 3 reports 60.
                            GameMain.loadProgress =
                                GameMain.stateFrame * 100 / 5;
                            GameMain.loadProgress =
                                GameMain.loadProgress > 100 ? 100 : GameMain.loadProgress;

                            GameMain.loadStepsDone =
                                GameMain.instance.battleScene.loadStep(GameMain.stateFrame);
                        }
                    }

                    break;

                case 6:
                    if (!GameMain.loadStepsDone) {
                        GameMain.loadProgress =
                            GameMain.stateFrame * 100 / 4;
                        GameMain.loadProgress =
                            GameMain.loadProgress > 100 ? 100 : GameMain.loadProgress;

                        GameMain.loadStepsDone =
                            Scene.runLoadStep(GameMain.stateFrame);
                    }

                    break;

                case 11:
                    if (!GameMain.loadStepsDone) {
                        // Save reading is scaled over three chunks: frame 1 reports 33 and frame 2
                        // reports 66.
                        GameMain.loadProgress =
                            GameMain.stateFrame * 100 / 3;
                        GameMain.loadProgress =
                            GameMain.loadProgress > 100 ? 100 : GameMain.loadProgress;

                        GameMain.loadStepsDone =
                            GameMain.instance.readSaveChunk(GameMain.stateFrame);
                    }
                    break;
            }

            // Incremented after the step, so each pass hands the next index to the loader. The
            // step that returned true is the last one run.
            GameMain.stateFrame++;

            // Checked after every pass, whichever state was handled.
            if (GameMain.loadStepsDone)
                this.stop( );
        }
    }

}
