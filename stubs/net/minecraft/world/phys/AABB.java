// Plain stand-in for Minecraft's net.minecraft.world.phys.AABB: not the class itself; only what this mod uses.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public class AABB {
    public final double f_82288_; // minX
    public final double f_82289_; // minY
    public final double f_82290_; // minZ
    public final double f_82291_; // maxX
    public final double f_82292_; // maxY
    public final double f_82293_; // maxZ

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2); this.f_82289_ = Math.min(y1, y2); this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2); this.f_82292_ = Math.max(y1, y2); this.f_82293_ = Math.max(z1, z2);
    }
    public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }
    public AABB(BlockPos a, BlockPos b) { this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_()); }
    public AABB(Vec3 a, Vec3 b) { this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_); }

    public AABB m_82377_(double x, double y, double z) { // inflate
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }
    public AABB m_82400_(double v) { return m_82377_(v, v, v); } // inflate
    public AABB m_82406_(double v) { return m_82400_(-v); } // deflate
    public AABB m_82386_(double dx, double dy, double dz) { // move
        return new AABB(f_82288_ + dx, f_82289_ + dy, f_82290_ + dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz);
    }
    public AABB m_82383_(Vec3 v) { return m_82386_(v.f_82479_, v.f_82480_, v.f_82481_); } // move
    public AABB m_82369_(Vec3 v) { // expandTowards
        double x = v.f_82479_, y = v.f_82480_, z = v.f_82481_;
        return new AABB(f_82288_ + Math.min(0, x), f_82289_ + Math.min(0, y), f_82290_ + Math.min(0, z),
                f_82291_ + Math.max(0, x), f_82292_ + Math.max(0, y), f_82293_ + Math.max(0, z));
    }
    public boolean m_82381_(AABB o) { // intersects
        return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_ && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_
                && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_;
    }
    public boolean m_82390_(Vec3 v) { // contains
        double x = v.f_82479_, y = v.f_82480_, z = v.f_82481_;
        return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_;
    }
    /**
     * A hit exactly at the segment's start or end (enter of 0 or 1) is returned here. Minecraft's
     * per-face test accepts only points strictly between the two.
     */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) { // clip: where the segment enters the box, empty if it starts inside
        double[] s = {from.f_82479_, from.f_82480_, from.f_82481_}, d = {to.f_82479_ - s[0], to.f_82480_ - s[1], to.f_82481_ - s[2]};
        double[] lo = {f_82288_, f_82289_, f_82290_}, hi = {f_82291_, f_82292_, f_82293_};
        double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-7D) {
                if (s[i] < lo[i] || s[i] > hi[i]) return Optional.empty();
                continue;
            }
            double t1 = (lo[i] - s[i]) / d[i], t2 = (hi[i] - s[i]) / d[i];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (enter < 0.0D || enter > 1.0D || enter > exit) return Optional.empty();
        return Optional.of(new Vec3(s[0] + d[0] * enter, s[1] + d[1] * enter, s[2] + d[2] * enter));
    }
    public Vec3 m_82399_() { // getCenter
        return new Vec3((f_82288_ + f_82291_) / 2.0D, (f_82289_ + f_82292_) / 2.0D, (f_82290_ + f_82293_) / 2.0D);
    }
    public double m_82362_() { return f_82291_ - f_82288_; } // getXsize
    public double m_82376_() { return f_82292_ - f_82289_; } // getYsize
    public double m_82385_() { return f_82293_ - f_82290_; } // getZsize

    /**
     * Coordinates are compared with ==, so 0.0 matches -0.0 and NaN never matches. Minecraft
     * compares each coordinate with Double.compare.
     */
    @Override public boolean equals(Object o) {
        return this == o || (o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_
                && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_);
    }
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_});
    }
    @Override public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
