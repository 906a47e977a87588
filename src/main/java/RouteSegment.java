// Values are fixed point with 14 fractional bits (16384 == 1.0).
final class RouteSegment {

	/**
	 * Actor the segment is built on; the linked-actor branch of the second constructor replaces
	 * it, while the target constructor keeps the original even when it computes with paired
	 * copies.
	 */
	Actor point;
	/**
	 * Bit 1 is set by the start and wall constructors and bit 4 by the start and target
	 * constructors; chained constructors that run to the end OR in prev.flags, so bits accumulate
	 * along the route.
	 */
	int flags;
	RouteSegment previous;
	int distance;
	/**
	 * 14-bit fixed point; 2147483647 is used to make a segment prohibitively expensive.
	 */
	int cost;
	/**
	 * Usually the dot product of two unit vectors, a cosine in 14-bit fixed point, so 16384 means
	 * straight on.
	 */
	int weight;
	/**
	 * Product of this weight and prev.weight (not prev.total), so only two consecutive weights are
	 * combined.
	 */
	int total;
	/**
	 * Vector from this actor's body to the previous contact point, or in the target constructor
	 * from place to the intercept, stretched to both legs.
	 */
	int[] offset;
	/**
	 * Contact point, one ball diameter from the body.
	 */
	int[] position;

	/**
	 * Starting segment: full weight, base cost 4096 (0.25), and a contact point one ball diameter
	 * from the paired body in the given direction.
	 */
	public RouteSegment(Actor place, int angle) {
		point = place;
		flags = 1 | 4;
		cost = 4096;
		weight = 16384;
		position = new int[2];
		// Adding 8192 before the shift by 14 rounds the fixed-point product to nearest.
		position[0] = point.pairedCopy.posX + (int)((long)FixedMath2.sin(angle)*Tuning.ballDiameter + 8192L >> 14);
		position[1] = point.pairedCopy.posY + (int)((long)FixedMath2.sin(FixedMath2.HALF_PI - angle)*Tuning.ballDiameter + 8192L >> 14);
		distance = 0;
		total = weight;
	}

	public RouteSegment(Actor place, RouteSegment prev) {
		point = place;
		previous = prev;
		flags = 0;
		if (place.type == 25) {
			position = new int[2];
			position[0] = point.posX;
			position[1] = point.posY;
			// Without a previous segment there is no offset, and the tail below sets distance 0
			// and total = weight.
			offset = prev == null ? null : new int[] {prev.position[0] - position[0], prev.position[1] - position[1]};
			cost = 1638;
			weight = 16384;
		}
		else if (place.type == 99) {
			position = new int[2];
			position[0] = point.posX;
			position[1] = point.posY;
			// the segment continues from the linked actor
			point = Actor.actors[place.linkIndex];
			offset = prev == null ? null : new int[] {prev.position[0] - position[0], prev.position[1] - position[1]};
			cost = 1638;
			weight = 16384;
		}
		else if (place.type == 0) {
			offset = new int[2];
			offset[0] = prev.position[0] - place.pairedCopy.posX;
			offset[1] = prev.position[1] - place.pairedCopy.posY;
			int distance = FixedMath2.hypot(offset[0], offset[1]);
			if (prev.point.type <= 15) {
				// cosine between this direction and the previous contact normal
				int dirX = (int)(((long)offset[0] << 15)/distance + 1L) >> 1;
				int dirY = (int)(((long)offset[1] << 15)/distance + 1L) >> 1;
				int toBodyX = prev.point.pairedCopy.posX - prev.position[0];
				int normalX = (int)(((long)toBodyX << 15)/Tuning.ballDiameter + 1L) >> 1;
				int toBodyY = prev.point.pairedCopy.posY - prev.position[1];
				int normalY = (int)(((long)toBodyY << 15)/Tuning.ballDiameter + 1L) >> 1;
				// Cosine between the new direction and the previous contact normal; a
				// perpendicular turn gives 0, which gets the largest cost instead of a division by
				// zero.
				weight = ((int)((long)dirX*normalX + 8192L >> 14)) + ((int)((long)dirY*normalY + 8192L >> 14));
				if (weight == 0) cost = 2147483647;
				else {
					// Example: prevCost 4096 and weight 8192 (0.5) give turnCost (4096<<15)/8192 =
					// 16384, +1 >> 1 = 8192, so a sharper angle raises the carried cost.
					int prevCost = (int)(((long)prev.cost << 15)/Tuning.costDivisor + 1L) >> 1;
					// distance*16 >> 14 is distance/1024, rounded.
					int travelCost = (int)((long)distance*16 + 8192L >> 14);
					int turnCost = (int)(((long)prevCost << 15)/weight + 1L) >> 1;
					cost = travelCost + turnCost;
				}
			}
			else {
				weight = 16384;
				// After a non-body segment the direction is unconstrained, so weight is 1.0 and
				// prev.cost carries over undivided.
				cost = ((int)((long)distance*16 + 8192L >> 14)) + prev.cost;
			}
		}
		else if (place.type <= 15) {
			offset = new int[2];
			offset[0] = prev.position[0] - place.pairedCopy.posX;
			offset[1] = prev.position[1] - place.pairedCopy.posY;
			int distance = FixedMath2.hypot(offset[0], offset[1]);
			// 536870912 is 1 shifted left by 29, so after the rounding shift invDist is 1/distance in
			// 14-bit fixed point; position ends up one ball diameter from the body along the
			// offset.
			int invDist = (int)(536870912L/distance + 1L) >> 1;
			position = new int[2];
			int scaledX = (int)((long)offset[0]*Tuning.ballDiameter + 8192L >> 14);
			position[0] = place.pairedCopy.posX - (int)((long)scaledX*invDist + 8192L >> 14);
			int scaledY = (int)((long)offset[1]*Tuning.ballDiameter + 8192L >> 14);
			position[1] = place.pairedCopy.posY - (int)((long)scaledY*invDist + 8192L >> 14);
			// Same turn and cost rule as the type 0 branch.
			if (prev.point.type <= 15) {
				int dirX = (int)(((long)offset[0] << 15)/distance + 1L) >> 1;
				int dirY = (int)(((long)offset[1] << 15)/distance + 1L) >> 1;
				int toBodyX = prev.point.pairedCopy.posX - prev.position[0];
				int normalX = (int)(((long)toBodyX << 15)/Tuning.ballDiameter + 1L) >> 1;
				int toBodyY = prev.point.pairedCopy.posY - prev.position[1];
				int normalY = (int)(((long)toBodyY << 15)/Tuning.ballDiameter + 1L) >> 1;
				weight = ((int)((long)dirX*normalX + 8192L >> 14)) + ((int)((long)dirY*normalY + 8192L >> 14));
				if (weight == 0) cost = 2147483647;
				else {
					int prevCost = (int)(((long)prev.cost << 15)/Tuning.costDivisor + 1L) >> 1;
					int travelCost = (int)((long)distance*16 + 8192L >> 14);
					int turnCost = (int)(((long)prevCost << 15)/weight + 1L) >> 1;
					cost = travelCost + turnCost;
				}
			}
			else {
				weight = 16384;
				cost = ((int)((long)distance*16 + 8192L >> 14)) + prev.cost;
			}
		}
		// Types 25 and 99 get offset only after a previous segment, from its contact point.
		if (prev != null) {
			flags |= prev.flags;
			// Running path length: previous length plus this leg.
			distance = prev.distance + FixedMath2.hypot(offset[0], offset[1]);
			// Example: weight 8192 and prev.weight 16384 give total 8192.
			total = (int)((long)weight*prev.weight + 8192L >> 14);
		}
		else {
			distance = 0;
			total = weight;
		}
	}

	/**
	 * Bounce segment: the previous contact point and body are reflected across one of four walls.
	 * prev must not be null, since prev.point is read first.
	 */
	public RouteSegment(Actor place, RouteSegment prev, int wall) {
		point = place;
		previous = prev;
		flags = 1;
		// bodyX and bodyY mirror the previous actor's body, or the actor itself when it has no body.
		Actor body;
		if (prev.point.pairedCopy == null) body = prev.point;
		else body = prev.point.pairedCopy;
		int contactX = 0;
		int contactY = 0;
		int bodyX = 0;
		int bodyY = 0;
		// mirror the previous contact point and its actor across the wall
		if (wall == 0) {
			// Reflection across the line x = c is 2c - p.
			contactX = (2015232 + Tuning.radius)*2 - prev.position[0];
			contactY = prev.position[1];
			bodyX = (2015232 + Tuning.radius)*2 - body.posX;
			bodyY = body.posY;
		}
		else if (wall == 1) {
			contactX = (6684672 - Tuning.radius)*2 - prev.position[0];
			contactY = prev.position[1];
			bodyX = (6684672 - Tuning.radius)*2 - body.posX;
			bodyY = body.posY;
		}
		else if (wall == 2) {
			contactX = prev.position[0];
			// Walls 2 and 3 are horizontal lines at negative y, so the reflection is 2(-c) - p.
			contactY = -(2015232 + Tuning.radius)*2 - prev.position[1];
			bodyX = body.posX;
			bodyY = -(2015232 + Tuning.radius)*2 - body.posY;
		}
		else {
			contactX = prev.position[0];
			contactY = -(11091968 - Tuning.radius)*2 - prev.position[1];
			bodyX = body.posX;
			bodyY = -(11091968 - Tuning.radius)*2 - body.posY;
		}
		// A type 0 target gets an offset but no contact position.
		if (place.type == 0) {
			offset = new int[2];
			offset[0] = contactX - place.pairedCopy.posX;
			offset[1] = contactY - place.pairedCopy.posY;
		}
		else if (place.type <= 15) {
			offset = new int[2];
			offset[0] = contactX - place.pairedCopy.posX;
			offset[1] = contactY - place.pairedCopy.posY;
			int invDist = (int)(536870912L/FixedMath2.hypot(offset[0], offset[1]) + 1L) >> 1;
			position = new int[2];
			int scaledX = (int)((long)offset[0]*Tuning.ballDiameter + 8192L >> 14);
			position[0] = place.pairedCopy.posX - (int)((long)scaledX*invDist + 8192L >> 14);
			int scaledY = (int)((long)offset[1]*Tuning.ballDiameter + 8192L >> 14);
			position[1] = place.pairedCopy.posY - (int)((long)scaledY*invDist + 8192L >> 14);
		}

		{

			// This local lives only inside the bare block, so the later distance assignment
			// reaches the field.
			int distance = FixedMath2.hypot(offset[0], offset[1]);
			if (prev.point.type <= 15) {
				int dirX = (int)(((long)offset[0] << 15)/distance + 1L) >> 1;
				int dirY = (int)(((long)offset[1] << 15)/distance + 1L) >> 1;
				// Contact normal of the reflected previous segment, from the mirrored contact to
				// the mirrored body.
				int normalX = (int)(((long)(bodyX - contactX) << 15)/Tuning.ballDiameter + 1L) >> 1;
				int normalY = (int)(((long)(bodyY - contactY) << 15)/Tuning.ballDiameter + 1L) >> 1;
				weight = ((int)((long)dirX*normalX + 8192L >> 14)) + ((int)((long)dirY*normalY + 8192L >> 14));
				if (weight == 0) cost = 2147483647;
				else {
					int prevCost = (int)(((long)prev.cost << 15)/Tuning.costDivisor + 1L) >> 1;
					int travelCost = (int)((long)distance*16 + 8192L >> 14);
					int turnCost = (int)(((long)prevCost << 15)/weight + 1L) >> 1;
					// 3277 (about 0.2) is added once for the bounce, in both branches.
					cost = travelCost + 3277 + turnCost;
				}
			}
			else {
				weight = 16384;
				cost = ((int)((long)distance*16 + 8192L >> 14)) + 3277 + prev.cost;
			}
		}
		if (prev != null) {
			flags |= prev.flags;
			distance = prev.distance + FixedMath2.hypot(offset[0], offset[1]);
			total = (int)((long)weight*prev.weight + 8192L >> 14);
		}
		else {
			distance = 0;
			total = weight;
		}
	}

	/**
	 * Segment that strikes target from place: the ball leaves prev.position, meets target at an
	 * intercept on a circle of the given radius, and the strike cost grows as less of the
	 * direction transfers along the hit normal.
	 */
	public RouteSegment(Actor place, RouteSegment prev, Actor target) {
		point = place;
		previous = prev;
		flags = 4;
		// Geometry uses the paired copies when present; point was already set to the original
		// place.
		if (target.pairedCopy != null) target = target.pairedCopy;
		if (place.pairedCopy != null) place = place.pairedCopy;
		int radius = 0;
		if (target.type <= 15) radius = Tuning.ballDiameter;
		else radius = Tuning.radius + 163840;
		int[] intercept = findIntercept(place, target, prev.position, radius);
		offset = new int[2];
		offset[0] = intercept[0] - place.posX;
		offset[1] = intercept[1] - place.posY;
		int distance = FixedMath2.hypot(offset[0], offset[1]);
		int dirX = (int)(((long)offset[0] << 15)/distance + 1L) >> 1;
		int dirY = (int)(((long)offset[1] << 15)/distance + 1L) >> 1;
		// Unit normal from the intercept to the target centre; its dot product with the direction
		// is transfer.
		int hitX = (int)(((long)(target.posX - intercept[0]) << 15)/radius + 1L) >> 1;
		int hitY = (int)(((long)(target.posY - intercept[1]) << 15)/radius + 1L) >> 1;
		int transfer = ((int)((long)dirX*hitX + 8192L >> 14)) + ((int)((long)dirY*hitY + 8192L >> 14));
		// Second leg, from the previous contact point to the intercept.
		int distance2 = FixedMath2.hypot(prev.position[0] - intercept[0], prev.position[1] - intercept[1]);
		position = new int[2];
		// Contact point one ball diameter behind place, opposite the intercept.
		position[0] = place.posX - (int)((long)dirX*Tuning.ballDiameter + 8192L >> 14);
		position[1] = place.posY - (int)((long)dirY*Tuning.ballDiameter + 8192L >> 14);
		if (prev.point.type <= 15) {
			int toBodyX = prev.point.pairedCopy.posX - prev.position[0];
			int normalX = (int)(((long)toBodyX << 15)/Tuning.ballDiameter + 1L) >> 1;
			int toBodyY = prev.point.pairedCopy.posY - prev.position[1];
			int normalY = (int)(((long)toBodyY << 15)/Tuning.ballDiameter + 1L) >> 1;
			weight = ((int)((long)dirX*normalX + 8192L >> 14)) + ((int)((long)dirY*normalY + 8192L >> 14));
			// The early return leaves distance and total at 0, skips merging prev.flags, and
			// leaves offset unstretched.
			if (weight <= 0) {
				cost = 2147483647;
				return;
			}
			int prevCost = (int)(((long)prev.cost << 15)/Tuning.costDivisor + 1L) >> 1;
			cost = (int)(((long)prevCost << 15)/weight + 1L) >> 1;
			// The weaker of the turn and transfer factors becomes the weight.
			weight = transfer < weight ? transfer : weight;
		} else {
			weight = transfer;
			cost = prev.cost;
		}
		cost = (int)((long)distance2*16 + 8192L >> 14) + cost;
		if (target.type == 27) {
			int travelCost = (int)((long)distance*16 + 8192L >> 14);
			// Type 27 ignores transfer; dividing by 11469 scales cost by 16384/11469, about 1.43.
			cost = travelCost + ((int)(((long)cost << 15)/11469L + 1L) >> 1);
		} else if (transfer == 16384) {
			// A transfer of exactly 16384 would make missShare zero below and divide by zero, so the
			// route gets the largest int cost instead.
			cost = 2147483647;
		}
		else {
			// Example: transfer 8192 gives missShare 8192, so costShare is doubled; as transfer
			// nears 16384 the cost grows without bound.
			int costShare = (int)(((long)cost << 15)/Tuning.costDivisor + 1L) >> 1;
			int travelCost = (int)((long)distance*16 + 8192L >> 14);
			int missShare = 16384 - transfer;
			cost = travelCost + ((int)(((long)costShare << 15)/missShare + 1L) >> 1);
		}
		// stretch the offset to cover both legs of the path
		final int stretch = (int)(((long)(distance + distance2) << 15)/distance + 1L) >> 1;
		offset[0] = (int)((long)(offset[0])*stretch + 8192L >> 14);
		offset[1] = (int)((long)(offset[1])*stretch + 8192L >> 14);
		if (prev != null) {
			flags |= prev.flags;
			// this. is needed because the local distance shadows the field.
			this.distance = prev.distance + distance + distance2;
			total = (int)((long)weight*prev.weight + 8192L >> 14);
		} else {
			this.distance = 0;
			total = weight;
		}
	}

	// Bisects for the point at the given radius around target where the
	// directions towards place and towards from are balanced about the normal.
	private static int[] findIntercept(Actor place, Actor target, int[] from, int radius) {
		// Vectors to place and to from, relative to the target centre; their angles bound the
		// bisection.
		int dx = place.posX - target.posX;
		int dy = place.posY - target.posY;
		int len = FixedMath2.hypot(dx, dy);
		int placeAngle = FixedMath2.atan2((int)(((long)dy << 15)/len + 1L) >> 1, (int)(((long)dx << 15)/len + 1L) >> 1);
		int fx = from[0] - target.posX;
		int fy = from[1] - target.posY;
		int fromLen = FixedMath2.hypot(fx, fy);
		int fromAngle = FixedMath2.atan2((int)(((long)fy << 15)/fromLen + 1L) >> 1, (int)(((long)fx << 15)/fromLen + 1L) >> 1);
		// Angles above 8192 are folded down by 16384 so both endpoints and the error below compare
		// in one range.
		if (placeAngle > 8192) {
			placeAngle -= 16384;
		}
		if (fromAngle > 8192) {
			fromAngle -= 16384;
		}
		// t is the interpolation fraction between the two angles, 0 to 16384, bracketed by lo and
		// hi and starting at the middle.
		int t = 8192;
		int lo = 0;
		int hi = 16384;
		int steps = 0;
		int diff = placeAngle - fromAngle;
		int dir;
		// dir fixes which sign of error moves the bracket up; it flips when the angles are more
		// than 8192 apart.
		if ((diff < 0 ? -diff : diff) <= 8192) {
			dir = placeAngle < fromAngle ? 1 : -1;
		} else {
			dir = fromAngle < placeAngle ? 1 : -1;
		}
		int ox;
		int oy;
		int error;
		do {
			// Candidate point on the circle at the interpolated angle, with ox from the cosine and
			// oy from the sine.
			int angle = FixedMath.lerpAngle(placeAngle, fromAngle, t);
			ox = (int)((long)radius*FixedMath2.sin(FixedMath2.HALF_PI - angle) + 8192L >> 14);
			oy = (int)((long)radius*FixedMath2.sin(angle) + 8192L >> 14);
			int px = dx - ox;
			int py = dy - oy;
			int pLen = FixedMath2.hypot(px, py);
			int toPlace = FixedMath2.atan2((int)(((long)py << 15)/pLen + 1L) >> 1, (int)(((long)px << 15)/pLen + 1L) >> 1);
			int qx = fx - ox;
			int qy = fy - oy;
			int qLen = FixedMath2.hypot(qx, qy);
			int toFrom = FixedMath2.atan2((int)(((long)qy << 15)/qLen + 1L) >> 1, (int)(((long)qx << 15)/qLen + 1L) >> 1);
			if (toPlace > 8192) {
				toPlace -= 16384;
			}
			if (toFrom > 8192) {
				toFrom -= 16384;
			}
			// Error is the midpoint of the directions to place and to from, minus the candidate
			// angle, wrapped into -8192..8192.
			error = FixedMath.lerpAngle(toPlace, toFrom, 8192) - angle;
			if (error > 8192) {
				error -= 16384;
			}
			if (error < -8192) {
				error += 16384;
			}
			// A zero error leaves the bracket unchanged and also ends the loop.
			if (error*dir < 0) {
				hi = t;
			} else if (error*dir > 0) {
				lo = t;
			}
			t = lo + hi >> 1;
			// Fourteen halvings shrink the 16384-wide range to about one unit.
			steps++;
		} while (error != 0 && steps < 14);
		// The result is the point at the last evaluated angle, not at the final updated t.
		return new int[]{target.posX + ox, target.posY + oy};
	}

}
