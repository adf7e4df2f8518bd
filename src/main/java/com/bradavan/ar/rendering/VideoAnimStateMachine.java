package com.bradavan.ar.rendering;

/**
 * Moves the model-view matrix the scene is drawn with (m_current_mv) between the pose of the
 * tracked marker and a floating pose in front of the camera, used once tracking is lost. Each
 * change of state starts a new move from where the matrix is, which ends after ANIMATION_TIME of
 * update steps.
 */
public class VideoAnimStateMachine {
    public static final int TRACKING = 0;
    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE = 2;

    private static final float ANIMATION_TIME = 1.0f;

    public int m_screen_angle = 0;
    public float m_marker_w = 0;
    public float m_marker_h = 0;
    public float[] m_latest_tracked_mv = identity();
    public float m_scene_w = 0;
    public float m_scene_h = 0;
    public float m_scene_cx = 0;
    public float m_scene_cy = 0;
    public float[] m_current_mv = identity();

    private int m_state = TRACKING;
    private float m_mul_factor = 1.0f;
    private float[] m_start_mv = identity();
    private float m_time = ANIMATION_TIME;

    private static float[] identity() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    /**
     * How far the floating scene stands, in sizes of the scene side that spans the screen.
     */
    public void set_mul_factor(float factor) {
        m_mul_factor = factor;
    }

    public void gotoState(int state) {
        if (state != m_state) {
            m_state = state;
            m_start_mv = m_current_mv.clone();
            m_time = 0;
        }
    }

    /**
     * The floating pose: the scene centred on the view axis and turned by the screen angle, as
     * far away as the multiplying factor times its width in portrait, or its height in
     * landscape.
     */
    private float[] floatingPose() {
        float distance = m_mul_factor * (m_state == PORTRAIT ? m_scene_w : m_scene_h);
        double angle = Math.toRadians(m_screen_angle);
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float[] m = identity();
        m[0] = c;
        m[1] = s;
        m[4] = -s;
        m[5] = c;
        m[12] = -(c * m_scene_cx - s * m_scene_cy);
        m[13] = -(s * m_scene_cx + c * m_scene_cy);
        m[14] = -distance;
        return m;
    }

    /**
     * Advances the move by dt, easing in and out, toward the target of the state.
     */
    public void update(float dt) {
        m_time = Math.min(ANIMATION_TIME, m_time + dt);
        float[] target = m_state == TRACKING ? m_latest_tracked_mv : floatingPose();
        float t = m_time / ANIMATION_TIME;
        t = t * t * (3 - 2 * t);
        float[] mv = new float[16];
        for (int i = 0; i < 16; i++)
            mv[i] = m_start_mv[i] + (target[i] - m_start_mv[i]) * t;
        m_current_mv = mv;
    }
}
