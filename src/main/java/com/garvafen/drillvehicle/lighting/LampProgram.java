/*
 * Builds a GLSL program from a vertex shader and a fragment shader read from the drillvehicle
 * resource namespace under shaders/lighting, and sets its uniforms by name through cached
 * locations. Compile and link failures are thrown as IOException carrying the GL info log, and
 * partly built objects are deleted. The uniform setters act on the program currently in use, so
 * use must come first.
 */
package com.garvafen.drillvehicle.lighting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

/** A small checked wrapper around the lighting GLSL program. */
final class LampProgram implements AutoCloseable {
    private final int id;
    private final Map<String, Integer> uniforms = new HashMap<>();

    /**
     * Both shader objects are deleted in finally on success and on failure; a linked program keeps
     * working after its shaders are deleted. If the vertex compile throws there is nothing to
     * clean up, because compile deletes its own shader.
     */
    LampProgram(String vertex, String fragment) throws IOException {
        int vertexShader = compile(GL33C.GL_VERTEX_SHADER, vertex);
        int fragmentShader = 0;
        int program = 0;
        try {
            fragmentShader = compile(GL33C.GL_FRAGMENT_SHADER, fragment);
            program = GL33C.glCreateProgram();
            GL33C.glAttachShader(program, vertexShader);
            GL33C.glAttachShader(program, fragmentShader);
            GL33C.glLinkProgram(program);
            if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == 0) {
                throw new IOException("Drill light program link: " + GL33C.glGetProgramInfoLog(program));
            }
            id = program;
        } catch (IOException | RuntimeException ex) {
            if (program != 0) GL33C.glDeleteProgram(program);
            throw ex;
        } finally {
            GL33C.glDeleteShader(vertexShader);
            if (fragmentShader != 0) GL33C.glDeleteShader(fragmentShader);
        }
    }

    /**
     * The resource is read fully as UTF-8 and the stream is closed before the GL shader object is
     * created.
     */
    private static int compile(int type, String name) throws IOException {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("drillvehicle", "shaders/lighting/" + name);
        String source;
        try (InputStream input = Minecraft.getInstance().getResourceManager().open(location)) {
            source = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        int shader = GL33C.glCreateShader(type);
        GL33C.glShaderSource(shader, source);
        GL33C.glCompileShader(shader);
        if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == 0) {
            String message = GL33C.glGetShaderInfoLog(shader);
            GL33C.glDeleteShader(shader);
            throw new IOException(name + ": " + message);
        }
        return shader;
    }

    void use() {
        GL33C.glUseProgram(id);
    }

    private int location(String name) {
        // Missing uniforms are cached too, as -1, and GL ignores uniform calls at location -1, so
        // a misspelled name sets nothing and raises no error.
        return uniforms.computeIfAbsent(name, key -> GL33C.glGetUniformLocation(id, key));
    }

    void integer(String name, int value) {
        GL33C.glUniform1i(location(name), value);
    }

    void scalar(String name, float value) {
        GL33C.glUniform1f(location(name), value);
    }

    /**
     * The doubles are narrowed to float.
     */
    void vector(String name, double x, double y, double z) {
        GL33C.glUniform3f(location(name), (float) x, (float) y, (float) z);
    }

    /**
     * The 16 floats live on the thread's MemoryStack and are released when the block exits; JOML
     * writes them column-major, so no transpose is requested.
     */
    void matrix(String name, Matrix4f value) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL33C.glUniformMatrix4fv(location(name), false, value.get(stack.mallocFloat(16)));
        }
    }

    @Override
    public void close() {
        GL33C.glDeleteProgram(id);
    }
}
