// Hands the corner of the quad that each vertex is to the fragment stage.
void stitch_vertex(inout StitchVertex v) {
    corner = v.corner;
}
