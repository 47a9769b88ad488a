precision mediump float;

uniform sampler2D u_TextureUnit;
uniform float r_Power;
uniform float g_Power;
uniform float b_Power;
varying vec2 v_Texture;

// Each colour channel is read with its own horizontal offset, which splits the channels apart.
void main() {
    float r = texture2D(u_TextureUnit, v_Texture + vec2(r_Power, 0.0)).r;
    float g = texture2D(u_TextureUnit, v_Texture + vec2(g_Power, 0.0)).g;
    float b = texture2D(u_TextureUnit, v_Texture + vec2(b_Power, 0.0)).b;
    float a = texture2D(u_TextureUnit, v_Texture).a;
    gl_FragColor = vec4(r, g, b, a);
}
