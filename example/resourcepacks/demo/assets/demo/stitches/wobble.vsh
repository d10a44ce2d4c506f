// Sways the model up and down over time, and glows with the sway.
void stitch_vertex(inout StitchVertex v) {
    float phase = stitch_game_time * 6.2831853 * 40.0;
    v.position.y += 0.02 * sin(phase + v.position.x * 8.0);
    glow = 0.5 + 0.5 * sin(phase);
}
