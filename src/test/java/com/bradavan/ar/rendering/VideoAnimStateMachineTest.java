/*
 * Checks the matrix that VideoAnimStateMachine draws as it moves between TRACKING, PORTRAIT and
 * LANDSCAPE. Fields are set directly, update is called in steps of 0.03, and forty steps are taken
 * to reach the end of each move.
 */
package com.bradavan.ar.rendering;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Where the state machine takes the drawn matrix in each state.
 */
public class VideoAnimStateMachineTest {

    /**
     * Advances the machine by the given number of updates of 0.03 each, so 40 steps give 1.2 in
     * total.
     */
    private static void run(VideoAnimStateMachine machine, int steps) {
        for (int i = 0; i < steps; i++)
            machine.update(0.03f);
    }

    @Test
    public void portraitTurnsAndFitsWidthLandscapeFitsHeightTrackingReturnsToThePose() {
        VideoAnimStateMachine machine = new VideoAnimStateMachine();
        float[] pose = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0.5f, 0, -4, 1};
        machine.m_latest_tracked_mv = pose;
        // A 2 by 1 scene with its centre at x = 1 and a factor of 1.5. The portrait distance is 2
        // x 1.5 = 3 and the landscape distance is 1 x 1.5 = 1.5. Moving the centre onto the axis
        // gives an offset of -1, which lands on y after the quarter turn.
        machine.m_scene_w = 2;
        machine.m_scene_h = 1;
        machine.m_scene_cx = 1;
        machine.set_mul_factor(1.5f);
        run(machine, 1);
        assertArrayEquals(pose, machine.m_current_mv, 1e-6f);

        machine.m_screen_angle = 90;
        machine.gotoState(VideoAnimStateMachine.PORTRAIT);
        run(machine, 1);
        // After one step, the depth has only begun to move from -4 towards -3.
        assertTrue(machine.m_current_mv[14] > -4 && machine.m_current_mv[14] < -3);
        run(machine, 40);
        // Turned a quarter, centre (1, 0) on the axis, 1.5 widths away.
        assertArrayEquals(new float[]{0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 0, -1, -3, 1}, machine.m_current_mv, 1e-5f);

        machine.m_screen_angle = 0;
        machine.gotoState(VideoAnimStateMachine.LANDSCAPE);
        run(machine, 40);
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -1, 0, -1.5f, 1}, machine.m_current_mv, 1e-5f);

        machine.gotoState(VideoAnimStateMachine.TRACKING);
        run(machine, 40);
        assertArrayEquals(pose, machine.m_current_mv, 1e-6f);
    }
}
