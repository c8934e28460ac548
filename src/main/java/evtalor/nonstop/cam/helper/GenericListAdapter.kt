package evtalor.nonstop.cam.helper
