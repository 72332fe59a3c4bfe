// Stand-in for Minecraft 1.21.1's MoverType: what caused a move.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON }
